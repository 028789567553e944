/*
 * Delays camera frames so that each is shown only after face detection has caught up to it. draw()
 * copies the caller's target into an offscreen TextureFrameBuffer stamped with the frame timestamp
 * and queues it. Once the owner's last detection time reaches the oldest queued timestamp, that
 * frame is dequeued, drawn to the framebuffer bound on entry, and pixelation sprites are drawn
 * over it. GL objects are created lazily on the first draw.
 */
package face.pixelation;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import java.util.LinkedList;

import app.common.AppLogger;
import camera.render.TextureDrawer;
import gl.GlUtil;

/**
 * Frame buffer used to render preview output with or without pixelation over faces.
 */

public class FrameBuffer {
    private int width, height;
    private LinkedList<TextureFrameBuffer> frames;
    private PixelSprites sprites;
    private TextureDrawer renderer;
    /**
     * Number of dequeued frames still to discard undisplayed; while nonzero the output is cleared
     * instead.
     */
    private int warmupFrames = 0;
    private volatile boolean released = false;
    private int sizeDivisor;
    private EGLContext context = null;
    private boolean errorLogged = false;
    private FacePixelation owner;
    private int pendingCount = 0;
    /**
     * Starts at Integer.MAX_VALUE so the first draw on a mirrored buffer counts as an orientation
     * change and starts warm-up.
     */
    private int orientation = Integer.MAX_VALUE;
    private boolean mirrored;

    /**
     * Frame buffer used to render preview with pixelation effect over detected faces
     */

    public FrameBuffer(int width, int height, FacePixelation owner, int sizeDivisor, boolean mirrored) {
        try {
            this.width = width;
            this.height = height;
            this.sizeDivisor = sizeDivisor;
            this.owner = owner;
            this.mirrored = mirrored;
            frames = new LinkedList<>();
            warmupFrames = 3;
        } catch (Exception e) {
            AppLogger.error("FrameBuffer", "FrameBuffer", e);
        }
    }

    /**
     * Indicates whether this rendering buffer needs to be reinitialized
     */

    public boolean needsRebuild(EGLContext context) {
        if (released)
            return true;
        // this.context stays null until the first draw, so a call before then also releases this
        // buffer and reports a rebuild.
        if (!context.equals(this.context)) {
            release();
            return true;
        }
        return false;
    }

    /**
     * Draws a frame to the frame buffer with pixelation over faces
     */

    public void draw(TextureDrawer target, boolean fresh, long timestamp, int orientation) {
        try {
            TextureFrameBuffer next = null;

            if (released)
                return;
            // Lazy setup on the first draw, recording the EGL context current at that moment for
            // needsRebuild.
            if (renderer == null) {
                context = EGL14.eglGetCurrentContext();
                sprites = new PixelSprites(owner, sizeDivisor, mirrored);
                renderer = new TextureDrawer(new GlUtil(GlUtil.Target.TEXTURE_2D));
                renderer.setSize(width, height);
                renderer.setFlipped(true);
                renderer.setRotation(180);
            }

            if (orientation != this.orientation && mirrored) {
                this.orientation = orientation;
                // Every queued frame was captured in the old orientation, so all of them plus
                // three more are discarded; e.g. 4 queued frames give 7 warm-up frames.
                warmupFrames = frames.size() + 3;
            }

            synchronized (frames) {
                // A fresh frame sets the counter to the queue length; later calls lower it by one,
                // and while it stays positive each draw clears first.
                if (fresh)
                    pendingCount = frames.size();
                else
                    --pendingCount;

                // Frames wait here until detection reaches their timestamp; until then nothing is
                // drawn from the queue and it grows by one per call.
                if (frames.size() > 0
                        && owner.getDetectedAt() >= frames.getFirst().getTimestamp()
                ) {
                    next = frames.removeFirst();
                    // During warm-up the dequeued frame is dropped undrawn but still reused below
                    // as the capture slot.
                    if (warmupFrames == 0) {
                        if (fresh || (pendingCount > 0))
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        renderer.setTextureId(next.getTexture());
                        renderer.draw();
                        if (sprites != null)
                            sprites.draw(renderer, next);
                    } else
                        --warmupFrames;
                }

                if (warmupFrames != 0)
                    // Keeps the output blank while the warm-up frames are being queued
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                // At 100 queued frames the oldest is recycled undisplayed, bounding memory when
                // detection stalls.
                if (next == null) {
                    if (frames.size() >= 100)
                        next = frames.removeFirst();
                    else
                        next = new TextureFrameBuffer(width, height);
                }

                // Binding only after the dequeued frame is drawn keeps that output in the caller's
                // framebuffer.
                next.bind();
                if (fresh || (pendingCount > 0))
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                target.draw();
                next.capture();
                next.setTimestamp(timestamp);
                next.setRotation((int) target.getProgram().getRotation());
                frames.add(next);
            }
        } catch (Exception e) {
            // Only the first failure is logged, so a persistent error does not log on every frame.
            if (!errorLogged) {
                errorLogged = true;
                AppLogger.error("FrameBuffer", "~draw", e);
            }
        }
    }

    /**
     * Releases video resources
     */

    public void release() {
        try {
            if (!released) {
                // Set first so later draw calls return early and needsRebuild reports true.
                released = true;
                if (sprites != null)
                    sprites.release();
                if (renderer != null)
                    renderer.release();
                synchronized (frames) {
                    for (TextureFrameBuffer fb : frames)
                        fb.release();
                }
            }
        } catch (Exception e) {
            AppLogger.error("FrameBuffer", "~release", e);
        }
    }

    /**
     * Restarts the warm-up stage
     */

    public void resetWarmup() {
        warmupFrames = frames.size() + 3;
    }

}
