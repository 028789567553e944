/*
 * Overlay for the barcode camera view. setFrameSize and setActive feed applyZoom, which turns the
 * stored area percentage into preview dimensions and scale factors. draw uses those to mask
 * everything outside the scan frame, then schedules its own redraw every 160 ms. handleTouch
 * changes the same percentage live during a two-finger pinch, and on release it saves the value
 * and posts a barcode restart event. The frame is either centered or pinned below topInset,
 * depending on the rotation passed to setFrameSize.
 */
package app.barcode.scanner;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import app.common.PrefKey;
import app.common.PrefStore;
import app.controls.CameraGlView;
import app.camera.options.CameraOptions;
import app.core.EventDispatcher;
import app.core.EventType;
import camera.render.Size2;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * Draws the scan-area mask, a pulsing center line and recent result points, and turns two-finger
 * pinches into a new scan-area percentage. Result points arrive through foundPossibleResultPoint while draw
 * swaps the list, so both sides lock on the list object.
 */
public class BarcodeOverlay implements ResultPointCallback {
    private EventDispatcher logger;
    private CameraOptions camera;
    /**
     * New result points collect here; each draw hands the filled list over to oldPoints and starts
     * a fresh one.
     */
    private List<ResultPoint> points;
    /**
     * Points from the previous frame, drawn smaller and fainter; null once a frame arrives with no
     * new points.
     */
    private List<ResultPoint> oldPoints;
    private Paint paint;
    /**
     * A previewWidth of 0 means applyZoom has not run yet, and draw skips everything until it has.
     */
    private int previewWidth = 0, previewHeight;
    private CameraOptions.PreviewSize frameSize;
    private float scaleX, scaleY;
    private int maskColor, frameColor, highlightColor;
    private int canvasWidth;

    /**
     * Alpha steps for the center line, one step per draw; at 160 ms per frame the 8 steps take
     * about 1.3 s.
     */
    private static final int[] PULSE_ALPHAS = { 0, 64, 128, 192, 255, 192, 128, 64 };
    private int pulseIndex;
    private boolean active;
    private boolean mirrored;
    private int currentZoom;
    /**
     * Both are -1 outside a pinch. pinchStartDistance is the finger spacing when the second finger
     * went down, and pendingZoom is the clamped percentage tracked during the move.
     */
    private int pinchStartDistance, pendingZoom;
    /**
     * Height in pixels above the frame in the mirrored layout; setScanRange adds 10 to it when it
     * is nonzero.
     */
    private int topInset = 0;
    private int scanRange = 0;

    public BarcodeOverlay(EventDispatcher logger, CameraOptions camera) {
        active = true;
        mirrored = false;
        this.pinchStartDistance = -1;
        this.pendingZoom = -1;
        this.logger = logger;
        this.camera = camera;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskColor = 0x60000000;
        frameColor = 0xFFD43333;
        highlightColor = 0xC0FFBD21;
        pulseIndex = 0;
        points = new ArrayList<>(5);
        oldPoints = null;
        currentZoom = camera.getBarcodeArea();
    }

    /**
     * Needs frameSize from setFrameSize. The scale is preview size over frame size, so a 1920-wide
     * frame and a 960-wide preview give scaleX 0.5, which draw multiplies by the canvas width.
     */
    private void applyZoom(int percent) {
        Size2 r = camera.computePreviewSize(percent, frameSize.rotation);
        previewWidth = r.width;
        previewHeight = r.height;
        scaleX = (float) previewWidth / (float) frameSize.width;
        scaleY = (float) previewHeight / (float) frameSize.height;
    }

    /**
     * Straight-line distance between the first two pointers, truncated; dx 30 and dy 40 give 50.
     */
    private int pinchDistance(MotionEvent e) {
        float pdx = e.getX(0) - e.getX(1);
        float pdy = e.getY(0) - e.getY(1);
        return (int) Math.sqrt((pdx * pdx) + (pdy * pdy));
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint rp) {
        synchronized (points) {
            points.add(rp);
            int size = points.size();
            // Once the list passes 20 points the oldest are dropped so that 10 remain: at 21,
            // indices 0 to 10 are cleared.
            if (size > 20) points.subList(0, size - 10).clear();
        }
    }

    /**
     * Maps y linearly from 0..scanRange onto 0..topInset with integer division, e.g. y 100,
     * topInset 60 and scanRange 300 give 20; returns 0 while either value is zero.
     */
    public int scaleToRange(int y) {
        int result = 0;
        if (topInset != 0) {
            if (scanRange != 0) {
                result = (y * topInset) / scanRange;
            }
        }
        return result;
    }

    public void draw(Canvas canvas, CameraGlView view) {
        if (!active || previewWidth == 0) return;

        paint.setColor(maskColor);
        canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // Frame size and the half margins around it: a 1080-wide canvas with scaleX 0.5 gives a
        // 540-wide frame and dh 270.
        int scaledWidth = (int) (canvasWidth * scaleX);
        int scaledHeight = (int) (canvasHeight * scaleY);

        int dh = (canvasWidth - scaledWidth) >> 1;
        int dv = (canvasHeight - scaledHeight) >> 1;
        int dv2;

        // Mirrored, the frame is pinned at topInset and all the space below it is masked;
        // otherwise it is centered with dv above and below.
        if (mirrored) {
            dv2 = 0;
            if (topInset != 0) canvas.drawRect(0, 0, canvasWidth, topInset, paint);
            canvas.drawRect(0, topInset, dh, topInset + scaledHeight, paint);
            canvas.drawRect(canvasWidth - dh + 1, topInset, canvasWidth, topInset + scaledHeight, paint);
            canvas.drawRect(0, topInset + scaledHeight, canvasWidth, canvasHeight, paint);
        } else {
            dv2 = dv;
            canvas.drawRect(0, 0, canvasWidth, dv, paint);
            canvas.drawRect(0, dv, dh, canvasHeight - dv + 1, paint);
            canvas.drawRect(canvasWidth - dh + 1, dv, canvasWidth, canvasHeight -dv + 1, paint);
            canvas.drawRect(0, canvasHeight - dv + 1, canvasWidth, canvasHeight, paint);
        }

        // in the mirrored layout the frame starts below the top inset
        int topInsetDir = 0;
        if (mirrored) topInsetDir = topInset;

        // While a pinch is in progress only the mask is drawn, so the resized frame can be seen,
        // and the whole view is redrawn every 160 ms.
        if (pinchStartDistance != -1) {
            view.postInvalidateDelayed(160);
            return;
        }

        paint.setColor(frameColor);
        paint.setAlpha(PULSE_ALPHAS[pulseIndex]);
        pulseIndex = (pulseIndex + 1) % PULSE_ALPHAS.length;

        // An 8-pixel band across the vertical middle of the frame, 4 pixels in from each side.
        canvas.drawRect(dh + 4, topInsetDir + dv2 + (scaledHeight >> 1) - 4, canvasWidth - dh - 4, topInsetDir + dv2 + (scaledHeight >> 1) + 4, paint);

        // Result point coordinates are in preview pixels; these factors map them onto the scaled
        // frame.
        float scaleX2 = (float) scaledWidth / (float) previewWidth;
        float scaleY2 = (float) scaledHeight / (float) previewHeight;

        // The list is swapped outside the lock, so a point added to the old list after the swap
        // still shows, in the faint pass of the next frame.
        List<ResultPoint> currentPoints = points;
        List<ResultPoint> lastPoints = oldPoints;
        // With no new points the faint set is dropped, so each set shows bright for one frame and
        // faint for at most one more.
        if (currentPoints.isEmpty()) {
            oldPoints = null;
        } else {
            points = new ArrayList<>(5);
            oldPoints = currentPoints;
            paint.setAlpha(160);
            paint.setColor(highlightColor);
            synchronized (currentPoints) {
                for (ResultPoint resultPoint : currentPoints) {
                    int x = (int) (resultPoint.getX() * scaleX2) + dh;
                    int y = (int) (resultPoint.getY() * scaleY2 + topInsetDir) + dv2;
                    canvas.drawCircle(x, y, 12, paint);
                }
            }
        }
        if (lastPoints != null) {
            paint.setAlpha(80);
            paint.setColor(highlightColor);
            synchronized (lastPoints) {
                for (ResultPoint resultPoint : lastPoints) {
                    int x = (int) (resultPoint.getX() * scaleX2) + dh;
                    int y = (int) (resultPoint.getY() * scaleY2 + topInsetDir) + dv2;
                    canvas.drawCircle(x, y, 6, paint);
                }
            }
        }
        // Schedules the next frame in 160 ms, invalidating only the frame area padded by 6 pixels.
        view.postInvalidateDelayed(160L, dh - 6, topInsetDir + dv2 - 6, canvasWidth - dh + 6, topInsetDir + dv2 + scaledHeight + 6);
    }

    /**
     * Returns true for pointer down, pointer up and move, and false for other actions so the
     * caller can handle them.
     */
    public boolean handleTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            pinchStartDistance = pinchDistance(e);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // Commits only when the pinch changed the value; the new area is saved at once and a
            // barcode restart is posted.
            if (pendingZoom != -1 && currentZoom != pendingZoom) {
                currentZoom = pendingZoom;
                PrefStore.putIntNow(PrefKey.BARCODE_AREA, currentZoom);
                logger.post("BarcodeView", EventType.ACTtoRND_RESTART_BARCODE);
            }
            pinchStartDistance = -1;
            pendingZoom = -1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (pinchStartDistance != -1 && e.getPointerCount() >= 2) {
                // The finger spread is measured against the canvas width from the last draw: on a
                // 1080-wide canvas, spreading by 216 pixels adds 20. The cap of 95 matches the
                // 0..95 seek bar range AreaDialog uses for the same preference.
                pendingZoom = currentZoom + ((pinchDistance(e) - pinchStartDistance) * 100) / canvasWidth;
                if (pendingZoom < 0) pendingZoom = 0;
                else if (pendingZoom > 95) pendingZoom = 95;
                applyZoom(pendingZoom);
            }
            break;
        default:
            return false;
        }
        return true;
    }

    public void setFrameSize(CameraOptions.PreviewSize size) {
        frameSize = size;
        applyZoom(currentZoom);
        // mirrored follows the camera's swapped orientation for this rotation and selects the
        // layout used in draw.
        mirrored = camera.isSwappedOrientation(frameSize.rotation);
    }

    public void setActive(boolean value) {
        active = value;
        // Reloads the area from the camera options on each activation, replacing the value kept
        // from before.
        if (active) {
            currentZoom = camera.getBarcodeArea();
            applyZoom(currentZoom);
        }
    }

    public void setScanRange(int topInset, int scanRange) {
        this.topInset = topInset;
        // The stored inset is 10 pixels more than the one given, e.g. 50 becomes 60; zero stays
        // zero.
        if (this.topInset != 0) this.topInset += 10;
        this.scanRange = scanRange;
    }
}
