package face.pixelation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.debug.DebugInfo;
import camera.render.TextureDrawer;
import gl.GlError;
import gl.GlUtil;
import usb.camera.UsbCameraConnection;

/**
 * Main class of the pixelation module.
 * Captures frames from the camera, executes the FaceDetector process and creates the pixelation effect.
 */

public class FacePixelation implements Runnable {

    private CameraOptions settings;                     // Camera properties
    private TextureDrawer transform;                    // Drawer used to render textures onto the frame buffers
    private FrameBuffer primaryBuffer;                  // Frame buffer requested with addPixelation set
    private FrameBuffer secondaryBuffer;                // Frame buffer used by draw()
    private ByteBuffer pixels = null;                   // A byte buffer containing color pixels of what is being displayed
    private FaceDetector detector;
    private volatile boolean running = true;            // Main thread is running
    private volatile boolean capturePending = false;    // Asking a frame capture at the next render cycle
    private boolean portrait;                           // A value indicating whether the image is framed as portrait
    private int zoomPercent;                            // Zoom applied to output images
    private int pauseMs;                                // Pause between detections in milliseconds
    private volatile boolean rotated = false;           // A value indicating whether the image is rotated
    private volatile long detectedAt = 0;               // Timestamp when the last detection was completed
    private long captureTime = 0;                       // Timestamp of the frame that was captured
    private int rotation = -1;                          // Rotation used by the transform matrix
    private int width;                                  // Capture width
    private int height;                                 // Capture height

    private FaceFrame previous;                         // Previous face detection
    private FaceFrame current;                          // Current face detection in progress

    /**
     * Class managing the face detection and pixelation rendering
     */

    public FacePixelation(CameraOptions settings) {
        this.settings = settings;
        transform = new TextureDrawer(null);

        zoomPercent = PrefStore.getInt(PrefKey.FACES_PIXELATION_ZOOM2, 50);
        if (zoomPercent < 10)
            zoomPercent = 10;
        else if (zoomPercent > 100)
            zoomPercent = 100;

        // Multiplying before dividing keeps the integer math exact: 50% of 1280 gives 640. The
        // zoom has already been clamped to the range 10 to 100.
        width = zoomPercent * settings.getPreviewWidth() / 100;
        height = zoomPercent * settings.getPreviewHeightRotated() / 100;
        // Both sizes are rounded down to an even number, because FaceDetector needs an even bitmap
        // width. For example, 50% of 1279 gives 639, which becomes 638.
        width -= width % 2;
        height -= height % 2;

        // The worker thread starts here, but run() allocates the pixel buffer, so captureFrame()
        // does nothing until that allocation has happened.
        new Thread(this).start();
    }

    /**
     * Ensures an instance is created with the right settings
     */

    public static FacePixelation ensureInstance(FacePixelation instance, CameraOptions settings) {
        // An instance built with a different zoom or pause than the stored preferences is released
        // and replaced, because both values are fixed for the whole life of an instance.
        if (instance != null &&
                (instance.getZoomPercent() != PrefStore.getInt(PrefKey.FACES_PIXELATION_ZOOM2, 50)
                        || instance.getPauseMs() != PrefStore.getInt(PrefKey.FACES_PIXELATION_PAUSE, 0)
                )
        ) {
            instance.release();
            instance = null;
        }
        return (instance == null) ? new FacePixelation(settings) : instance;
    }

    /**
     * Runs the face detector on the last captured pixels.
     * Called from the detection thread.
     */

    private void detectFaces() {

        try {
            long started = System.nanoTime();

            // Construct a Bitmap that we can process with the FaceDetector object

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // copyPixelsFromBuffer advances the buffer position. The rewind below resets it, so
            // the next glReadPixels and the next copy both start at offset zero.
            bitmap.copyPixelsFromBuffer(pixels);
            ((Buffer) pixels).rewind();

            // A rotated capture is turned 90 degrees so the detector sees the faces upright. This
            // swaps the bitmap's width and height.
            if (rotated) {
                Matrix matrix = new Matrix();
                matrix.setRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, false);
            }
            // FaceDetector only accepts RGB_565 bitmaps, so the ARGB capture is redrawn into one.
            Bitmap rgb565Bitmap = Bitmap.createBitmap(
                    bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565
            );

            Canvas canvas = new Canvas(rgb565Bitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, 0, paint);

            // A FaceDetector is built for fixed dimensions. It is rebuilt with width and height
            // swapped whenever the orientation of the image changes. The limit of 5 matches the
            // size of the faces array.
            if (portrait != rotated) {
                portrait = rotated;
                detector = portrait
                        ? new FaceDetector(height, width, 5)
                        : new FaceDetector(width, height, 5);
            }

            // A frame in which no face was found is kept and reused for the next detection. It is
            // only handed off as "previous" once faces are found.
            if (current == null) {
                current = new FaceFrame();
                current.faces = new FaceDetector.Face[5];
            }
            current.faceCount = detector.findFaces(rgb565Bitmap, current.faces);
            DebugInfo.countFace((int) ((System.nanoTime() - started) / 1000000), current.faceCount > 0);

            synchronized (this) {
                if (current.faceCount > 0) {
                    // The dimensions are passed in the upright orientation of the image that was
                    // analysed.
                    current.initialize(
                            portrait ? height : width,
                            portrait ? width : height,
                            captureTime,
                            previous
                    );
                    previous = current;
                    current = null;
                }
                // detectedAt moves forward even when no face was found, so FrameBuffer still
                // releases the frames queued up to this capture.
                detectedAt = captureTime;
            }
        } catch (Exception e) {
            AppLogger.error("FacesPixelation", "~detect", e);
            // After a failure, the thread pauses for a second instead of retrying on every loop.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }
        }
    }

    /**
     * Returns the timestamp when the last face detection was completed
     */

    public long getDetectedAt() {
        return detectedAt;
    }

    /**
     * Returns the pause in milliseconds between face detections
     */

    public int getPauseMs() {
        return pauseMs;
    }

    /**
     * Returns the latest face detection completed
     */

    public FaceFrame getPreviousDetection() {
        return previous;
    }

    /**
     * Returns the zoom percentage being applied to output images
     */

    public int getZoomPercent() {
        return zoomPercent;
    }

    /**
     * Sets texture information required to draw camera frames
     */

    public void configure(int texture, GlUtil uv) {
        transform.setTextureId(texture);
        transform.setTexture(uv);
        rotation = -1;
        updateRotation();
        frameBufferFor(EGL14.eglGetCurrentContext(), transform.getWidth(), transform.getHeight(), false, settings);
    }

    /**
     * Releases the instance
     */

    public void release() {
        releaseSharedBuffer();
        // The notify wakes run() from its wait, so the thread sees running == false without
        // waiting out the timeout.
        running = false;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Releases the secondary frame buffer
     */

    public void releaseSharedBuffer() {
        if (secondaryBuffer != null) {
            secondaryBuffer.release();
            secondaryBuffer = null;
        }
    }

    /**
     * Updates the texture rotation
     */

    public void updateRotation() {
        rotation = settings.getScreenParams().rotation;
        transform.setSize(settings.getPreviewWidth(), settings.getPreviewHeightRotated());

        if (settings.isRotated()) {
            transform.setScale(height, width);
            rotated = false;
            // When the camera is rotated, 180 is subtracted from the screen rotation instead of
            // added. For example, 90 becomes -90.
            rotation -= 180;
        } else {
            transform.setScale(width, height);
            if (settings.isTwinBarcode() && UsbCameraConnection.isCameraOpened()) {
                rotation = 0;
                rotated = false;
            } else {
                // In portrait screen rotations (90 or 270), the capture is treated as rotated, and
                // mirroring decides between 0 and 180. Adding 180 afterwards gives these results:
                // 90 not mirrored becomes 360, 270 not mirrored becomes 180, and 0 becomes 180.
                if (rotation == 90 || rotation == 270) {
                    rotated = true;
                    rotation = ((rotation != 90) && settings.isMirrored() || ((rotation == 90) && !settings.isMirrored())) ? 180 : 0;
                } else
                    rotated = false;
            }
            rotation += 180;
        }

        transform.setFlipped(true);
        transform.setRotation(rotation);
    }

    /**
     * Draws a frame from the projection of the device's camera on the secondary frame buffer.
     */

    public void draw(TextureDrawer texture, boolean resume, long timestamp, int sensorRotation) {

        // The secondary buffer is rebuilt here after releaseSharedBuffer().
        if (secondaryBuffer == null)
            secondaryBuffer = frameBufferFor(EGL14.eglGetCurrentContext(), transform.getWidth(), transform.getHeight(), false, settings);

        secondaryBuffer.draw(texture, resume, timestamp, sensorRotation);
    }

    /**
     * Returns a frame buffer object to render the pixelation effect
     */

    public FrameBuffer frameBufferFor(EGLContext eglContext, int width, int height, boolean addPixelation, CameraOptions settings) {
        if (addPixelation) {
            if (primaryBuffer == null || primaryBuffer.needsRebuild(eglContext))
                primaryBuffer = new FrameBuffer(width, height, this, zoomPercent, addPixelation);
            return primaryBuffer;
        } else {
            if (secondaryBuffer == null || secondaryBuffer.needsRebuild(eglContext))
                secondaryBuffer = new FrameBuffer(width, height, this, zoomPercent, settings.isRotated());
            return secondaryBuffer;
        }
    }

    /**
     * Captures pixel information required for the face detection process
     */

    public void captureFrame(long timestamp) {
        // This is the second half of the handshake with run(). The pixels are read only when a
        // capture was requested. The request is cleared and the waiting thread is notified even if
        // the read fails.
        if (capturePending && pixels != null) {
            try {
                transform.draw();
                // This reads the centered crop of the preview. For example, with a 1280 preview at
                // 50% the width is 640, so x = 320.
                int x = (settings.getPreviewWidth() - width) >> 1,
                        y = (settings.getPreviewHeightRotated() - height) >> 1;
                GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                GlError.check("glReadPixels");
                // captureTime is set only after a successful read. run() skips detection while it
                // is 0.
                captureTime = timestamp;
            } catch (Exception e) {
                AppLogger.error("FacesPixelation", "~capture", e);
            }
            synchronized (this) {
                capturePending = false;
                this.notify();
            }
        }
    }

    /**
     * Detection loop: requests a capture, runs the detection and pauses
     */

    @Override
    public void run() {
        try {
            pauseMs = PrefStore.getInt(PrefKey.FACES_PIXELATION_PAUSE, 0);
            // The buffer holds 4 bytes per RGBA pixel. For example, 640 x 360 x 4 = 921,600 bytes.
            pixels = ByteBuffer.allocateDirect(width * height * 4);
            detector = new FaceDetector(width, height, 5);
            portrait = width < height;

            while (running) {
                // If no capture is pending, a new one is requested. Otherwise the thread waits up
                // to 1 s for captureFrame() to notify it.
                synchronized (this) {
                    if (!capturePending) {
                        capturePending = true;
                    } else {
                        this.wait(1000);
                    }
                }
                if (running && captureTime != 0) {
                    detectFaces();
                    // Resetting captureTime makes sure each captured frame is detected only once.
                    captureTime = 0;
                }
                // A pause of 0 means detections run back to back.
                if (running && pauseMs != 0)
                    Thread.sleep(pauseMs);
            }
        } catch (Exception e) {
            AppLogger.error("FacesPixelation", "~run", e);
        }
    }

    // Holds information about the faces detected on an image

    public class FaceFrame {
        /**
         * This links to the earlier detection, which is used to interpolate face positions between
         * detections.
         */
        public FaceFrame previous;
        public int width;
        public int height;
        public int faceCount;
        public FaceDetector.Face[] faces;
        public FacePoint[] points = null;
        public long timestamp;

        public void initialize(int width, int height, long timestamp, FaceFrame latest) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            points = new FacePoint[faceCount];
            if (latest != null) {
                // The chain is trimmed so that at most three frames stay linked: this one, the
                // latest, and the one before it.
                if (latest.previous != null)
                    latest.previous.previous = null;
                // The previous detection is linked only if it is at most 2,000,000,000 timestamp
                // units older. Otherwise interpolation starts over from this frame.
                if (timestamp - latest.timestamp <= 2000000000)
                    previous = latest;
            }
        }

    }

    // Center and eye distance of a detected face

    public static class FacePoint {

        public PointF center;
        public float eyeDistance;

        public FacePoint(float x, float y, float distance) {
            center = new PointF();
            center.x = x;
            center.y = y;
            eyeDistance = distance;
        }

        /**
         * The center is the midpoint between the eyes reported by FaceDetector.
         */
        public FacePoint(FaceDetector.Face face) {
            center = new PointF();
            face.getMidPoint(center);
            eyeDistance = face.eyesDistance();
        }

        @Override
        public String toString() {
            return (int) center.x + "x" + (int) center.y + "-" + (int) eyeDistance;
        }

    }

}
