/*
 * Shows live camera frames on an OpenGL ES 2 surface, either as the full-size primary preview or
 * as a smaller twin preview on top of it. On the UI thread, create() adds the view to its layout
 * and update() stores the frame texture, camera options, overlay and pixelation factory, then
 * calls requestRender(). On the GL thread, onSurfaceChanged() builds the drawer and texture, and
 * onDrawFrame() attaches the shared frame under its lock and draws it, either directly or through
 * a pixelation frame buffer. The render mode is set so drawing happens only after requestRender().
 * If the aspect ratio changes, update() replaces this view and returns the new one, so callers
 * must keep the returned reference.
 */
package app.controls;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.barcode.scanner.BarcodeOverlay;
import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import app.core.EventType;
import gl.GlUtil;
import camera.render.SharedSurfaceTexture;
import camera.render.TextureDrawer;
import face.pixelation.FacePixelation;
import face.pixelation.FrameBuffer;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import ru.jalvorio.svidu.ui.MainActivity;
import usb.camera.UsbCameraConnection;

public class CameraGlView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private MainActivity activity;
    /**
     * Written on the UI thread and read on the GL thread; it stays false until camera options have
     * been applied once.
     */
    private volatile boolean hasFrames = false;
    private float aspect;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Identifies the camera configuration already applied (data[1] in update); setting it to null
     * makes the next update re-apply the options.
     */
    private Object lastKey;
    private boolean primary;
    private TextView statusText;
    private SharedSurfaceTexture frameHolder;
    private EventDispatcher frameSource;
    private volatile TextureDrawer glRenderer;
    private FrameBuffer encoder;
    /**
     * Set by update() on the UI thread and cleared by onDrawFrame() on the GL thread, which then
     * rebuilds or drops the encoder.
     */
    private volatile boolean pendingUpdate;
    private CameraOptions cameraSettings;
    private BarcodeOverlay overlay;
    private boolean active;
    private FacePixelation encoderFactory = null;

    /**
     * Cleared by release(); the next onDrawFrame() then frees the GL resources on the GL thread,
     * where the context is current.
     */
    private boolean alive = true;
    private int textureId;

    public CameraGlView(MainActivity activity, float aspect, boolean primary, CameraOptions cameraSettings) {
        super(activity);
        this.activity = activity;
        this.aspect = aspect;
        this.primary = primary;
        this.cameraSettings = cameraSettings;
        setBackgroundColor(Color.LTGRAY);
        // The client version has to be set before setRenderer(), which starts the GL thread.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Keeps the twin's surface above the primary surface that sits under it.
        if (!primary) setZOrderMediaOverlay(true);
        statusText = (TextView) activity.findViewById(primary ? R.id.textViewConnectedCameraId : R.id.textViewConnectedCameraTwinId);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touches the barcode overlay does not consume are handled here: lifting the
                // finger asks for a focus restart. Returning true consumes every event.
                if (overlay == null || !overlay.handleTouch(event)) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        activity.getServiceChannel().post("GLSurface", EventType.ACTtoRND_RESTART_FOCUS);
                    }
                }
                return true;
            }
        });

    }

    /**
     * Applies preview size and rotation to the drawer. For the primary view at 90 or 270 degrees,
     * the scale takes the swapped dimensions, and a flipped camera adds 180 degrees (90 becomes
     * 270). This changes siz.rotation on the object passed in.
     */
    private void applyTransform(CameraOptions.PreviewSize siz) {
        glRenderer.setSize(siz.width, siz.height);
        if (primary && siz.rotation % 180 != 0) {
            glRenderer.setScale(siz.height, siz.width);
            if (cameraSettings.isFlipped()) siz.rotation += 180;
        }
        glRenderer.setRotation(siz.rotation);
    }

    public static CameraGlView create(MainActivity activity, CameraOptions cameraSettings, boolean primary) {
        FrameLayout captureLayout = (FrameLayout) activity.findViewById(primary ? R.id.mainCaptureLayoutId : R.id.mainCaptureTwinLayoutId);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        // The preview size sets the view's aspect ratio, which onMeasure() keeps.
        CameraOptions.PreviewSize siz = cameraSettings.buildScreenParams(primary);

        CameraGlView glView = new CameraGlView(activity, (float) siz.width / siz.height, primary, cameraSettings);
        // Index 0 puts the surface below the layout's other children.
        captureLayout.addView(glView, 0, params);

        if (!primary) {
            ViewGroup.LayoutParams captureParams = captureLayout.getLayoutParams();
            // Sizes the twin frame to the preview's rotated aspect: height 300 with preview 640
            // over 480 gives width 300*640/480 = 400. Multiplying first keeps integer precision.
            captureParams.width = captureParams.height * cameraSettings.getPreviewWidth() / cameraSettings.getPreviewHeightRotated();
            captureLayout.setLayoutParams(captureParams);
        }

        return glView;
    }

    public void clearFrame() {
        lastKey = null;
    }

    /**
     * The view stays attached until the caller removes it. The queued event runs on the GL thread,
     * and requestRender() triggers the frame that frees the drawer and texture.
     */
    public void release() {
        try {
            alive = false;
            requestRender();
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (encoder != null) {
                        encoder.release();
                        encoder = null;
                    }
                }
            });
        } catch (Exception e) {
            AppLogger.error("GLSurface", "release", e);
        }
    }

    public void updateStatusText() {
        // The primary view shows no text when a camera preference is stored. Otherwise it shows a
        // wait message while a USB camera is open, or a connect prompt if none is.
        statusText.setText(primary && PrefStore.getInt(PrefKey.CAMERA, -1) != -1 ? "" : App.getString(UsbCameraConnection.isCameraOpened() ? R.string.please_wait2 : R.string.connect_camera));
    }

    public void setSource(boolean active, EventDispatcher frameSource) {
        this.active = active;
        this.frameSource = frameSource;
        // Clearing the key makes the next update() re-apply options for the new source.
        if (active) lastKey = null;
    }

    /**
     * An empty array means no camera: grey background and status text. Otherwise data[0] is the
     * shared frame texture, data[1] the configuration key, data[2] the options, data[3] the
     * overlay (primary only) and data[4] the pixelation factory. Returns this view, or its
     * replacement when the aspect ratio changed.
     */
    public CameraGlView update(Object[] data, MainActivity activity, boolean primary) {
        if (data.length == 0) {
            setBackgroundColor(Color.LTGRAY);
            updateStatusText();
            statusText.setVisibility(View.VISIBLE);
            hasFrames = false;
            lastKey = null;

        } else {
            frameHolder = (SharedSurfaceTexture) data[0];
            if (!hasFrames) {
                updateStatusText();
                statusText.setVisibility(View.GONE);
                setBackgroundColor(Color.TRANSPARENT);
            }
            // Options are applied only once the surface has a drawer; until then lastKey stays
            // unchanged, so a later update retries.
            if (!data[1].equals(lastKey) && glRenderer != null) {
                hasFrames = true;
                lastKey = data[1];
                cameraSettings = (CameraOptions) data[2];
                if (primary) overlay = (BarcodeOverlay) data[3];
                CameraOptions.PreviewSize siz = cameraSettings.buildScreenParams(primary);
                // An exact float comparison: any change of ratio, including from the 0 set after a
                // draw failure, rebuilds the view, because its measured size depends on aspect.
                if ((float) siz.width / siz.height != aspect) {
                    release();
                    FrameLayout captureLayout = (FrameLayout) activity.findViewById(primary ? R.id.mainCaptureLayoutId : R.id.mainCaptureTwinLayoutId);
                    captureLayout.removeView(this);
                    AppLogger.infoMessage("GLSurface", "Recreate");
                    CameraGlView g = CameraGlView.create(activity, cameraSettings, primary);
                    g.setSource(true, frameSource);
                    return g;
                }
                encoderFactory = (FacePixelation) data[4];
                pendingUpdate = true;
                applyTransform(siz);
                invalidate();
                requestLayout();
            }
            // Called for every non-empty update, so each incoming frame gets drawn.
            requestRender();
        }
        return this;
    }

    public void setupTwinLayout(Activity activity) {
        cameraSettings.load();
        // The twin appears only in twin barcode mode with a camera other than the default one.
        boolean show = cameraSettings.isTwinBarcode() && !cameraSettings.isDefaultCamera();

        activity.findViewById(R.id.mainCaptureTwinLayoutId).setVisibility(show ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.mainCaptureTwinLayoutBorderId).setVisibility(show ? View.VISIBLE : View.GONE);
        setVisibility(show ? View.VISIBLE : View.GONE);

        // Replaces the constructor's touch listener. Each press moves the twin frame to the next
        // of eight positions, wrapping 7 to 0, and saves the choice.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int i = PrefStore.getInt(PrefKey.TWIN_GRAVITY_POS, 7) + 1;
                    if (i >= 8) i = 0;
                    PrefStore.putIntNow(PrefKey.TWIN_GRAVITY_POS, i);
                    CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) activity.findViewById(R.id.mainCaptureTwinLayoutBorderId).getLayoutParams();
                    lp.gravity = PositionGravity.toGravity(i);
                    activity.findViewById(R.id.mainCaptureTwinLayoutBorderId).setLayoutParams(lp);
                }
                return true;
            }
        });
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) activity.findViewById(R.id.mainCaptureTwinLayoutBorderId).getLayoutParams();
        // Position 7 (bottom, end side) is used when nothing has been saved.
        lp.gravity = PositionGravity.toGravity(PrefStore.getInt(PrefKey.TWIN_GRAVITY_POS, 7));
        activity.findViewById(R.id.mainCaptureTwinLayoutBorderId).setLayoutParams(lp);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The barcode overlay is drawn on the view canvas before the base drawing.
        if (overlay != null) {
            overlay.draw(canvas, this);
        }
        super.onDraw(canvas);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Teardown after release() runs on the GL thread, because GL objects must be deleted while
        // their context is current.
        if (!alive) {
            try {
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                if (glRenderer != null) glRenderer .release();
                if (textureId != -1){
                    GlUtil.deleteTexture(textureId);
                    textureId = -1;
                }
            } catch (Exception e) {
                AppLogger.info("GLSurface", "~onDrawFrameR", e);
            }
        } else if (hasFrames) {
            if (frameHolder != null) {
                // Locking the shared frame holder keeps its texture attachment from changing while
                // this view draws. If no new frame is ready, nothing is attached and the method
                // returns.
                synchronized (frameHolder) {
                    if (! frameHolder.isFrameReady()) return;
                    frameHolder.attach(textureId);
                    try {
                        // An inactive view attaches and detaches the frame without drawing.
                        if (active) {
                            if (pendingUpdate) {
                                pendingUpdate = false;
                                boolean isTwinBarcode = primary && cameraSettings.isTwinBarcode() && !cameraSettings.isDefaultCamera();
                                // A pixelation buffer is built with the current EGL context and
                                // surface size when a factory exists and twin barcode mode is off,
                                // or, for the primary view, no USB camera is open. In every other
                                // case any existing buffer is released.
                                if (encoderFactory != null && (! isTwinBarcode || (primary && ! UsbCameraConnection.isCameraOpened()))) {
                                    encoder = encoderFactory.frameBufferFor(EGL14.eglGetCurrentContext(), surfaceWidth, surfaceHeight, true, cameraSettings);
                                    encoder.resetWarmup();
                                } else if (encoder != null){
                                    encoder.release();
                                    encoder = null;
                                }
                            }
                            if (encoder != null) {
                                encoder.draw(glRenderer, false, frameHolder.getSurfaceTexture().getTimestamp(), cameraSettings.getCameraId());
                            } else {
                                glRenderer.draw();
                            }
                        }
                    } catch (Exception e) {
                        // Resetting the key and aspect makes the next update re-apply options, and
                        // the 0 aspect forces that update to recreate the view.
                        hasFrames = false;
                        AppLogger.info("GLSurface", "onDrawFrame", e);
                        lastKey = null;
                        aspect = 0;
                    }
                    frameHolder.detach();
                }
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // Fits the largest box with the view's aspect into the space given. For 1080x1920 at
        // aspect 0.75, 0.5625 < 0.75, so h = 1080/0.75 = 1440.
        if ((float) w / h >= aspect) {
            w = (int) (h * aspect);
        } else {
            h = (int) (w / aspect);
        }
        if (overlay != null) {
            // The scan range runs from the bottom of the top button bar to the fitted height.
            overlay.setScanRange(activity.findViewById(R.id.topButtonsLayoutId).getHeight(), h);
        }
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        try {
            if (!alive) return;
            if (glRenderer != null) glRenderer.release();
            glRenderer = new TextureDrawer();
            surfaceWidth = width;
            surfaceHeight = height;
            Log.i("GLSurface", " onSurfaceChanged " + width + "x" + height + " " + EGL14.eglGetCurrentContext());
            if (textureId != -1) GlUtil.deleteTexture(textureId);
            textureId = GlUtil.createTexture();
            glRenderer.setTextureId(textureId);
        } catch (Exception e) {
            AppLogger.error("GLSurface", "onSurfaceChanged", e);
        }

    }
}
