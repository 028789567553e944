/*
 * Coordinates an H.264 encoder and an optional motion-JPEG encoder that share one CameraOptions.
 * The constructor builds the codec callbacks: the AVC callback starts or pauses the H.264 encoder
 * and runs a delay timer, and the MJPEG callback creates the JPEG encoder lazily and starts or
 * stops capture. The H.264 encoder itself exists only after restart(), so getInputSurface needs a
 * successful restart first. Several methods lock on this instance to guard the timer and the JPEG
 * encoder. setListener must be called before a stop timer can fire, because the timer task posts
 * through that listener.
 */
package app.encoder;

import android.media.MediaFormat;
import android.view.Surface;

import app.camera.options.CameraOptions;
import app.core.EventDispatcher;
import app.core.EventType;
import app.debug.DebugInfo;
import app.h264.H264Encoder;
import camera.render.GlPreviewCore;
import jpeg.capture.JpegEncoder;
import media.DisplayInfo;
import app.stream.EncoderCallback;
import app.stream.EncoderCallback2;

public class EncoderManager {
    private volatile H264Encoder avcEncoder;
    private volatile JpegEncoder mjpegEncoder;

    private EncoderCallback2 mjpegCodec;
    private EncoderCallback2 avcCodec;
    private EventDispatcher listener;

    private EventDispatcher context;
    private CameraOptions config;
    private java.util.Timer timer;
    private boolean started = false;

    /**
     * The MJPEG codec is created and prepared here only when JPEG output is enabled in the
     * options; otherwise mjpegCodec stays null and the JPEG paths stay inactive.
     */
    public EncoderManager(final EventDispatcher eventDispatcher, DisplayInfo factory, final CameraOptions options) {
        context = eventDispatcher;
        config = options;
        avcCodec = factory.createEncoderCallback(MediaFormat.MIMETYPE_VIDEO_AVC, 0);
        avcCodec.setOptions(options);
        avcCodec.setListener(new EncoderCallback() {

            @Override
            public void start() {
                // False only when both the photo setting and the photo-disables-video setting are
                // on; in that case the H.264 encoder is not started automatically.
                boolean autoRestCoder = !CameraOptions.isPhotoEnabledSetting() || !CameraOptions.isPhotoDisableVideo();
                if (avcEncoder != null && autoRestCoder)
                    avcEncoder.start();
                // Cancels any pending delayed stop, so a start within 10 seconds of a stop keeps
                // started true and suppresses the start-encoder event.
                synchronized (EncoderManager.this) {
                    if (timer != null)
                        timer.cancel();
                    timer = null;
                }
                started = true;
            }

            @Override
            public void stop() {
                synchronized (EncoderManager.this) {
                    if (timer != null)
                        timer.cancel();
                }
                // Delays the reaction to stop by 10000 ms; only if no start arrives in that window
                // is started cleared and RTStoRND_START_ENCODER posted.
                timer = new java.util.Timer("TIMER_EncodersManager");
                timer.schedule(new java.util.TimerTask() {

                    @Override
                    public void run() {
                        synchronized (EncoderManager.this) {
                            timer = null;
                            started = false;
                            listener.post("EncodersManager", EventType.RTStoRND_START_ENCODER);
                        }
                    }
                }, 10000);
            }
        });
        if (options.isJpegEnabled()) {
            mjpegCodec = factory.createEncoderCallback("video/x-motion-jpeg", 3);
            mjpegCodec.setOptions(options);
            mjpegCodec.setListener(new EncoderCallback() {

                @Override
                public void start() {
                    synchronized (EncoderManager.this) {
                        if (mjpegEncoder == null)
                            mjpegEncoder = new JpegEncoder(mjpegCodec, options);
                        mjpegEncoder.startCapture();
                    }
                }

                @Override
                public void stop() {
                    synchronized (EncoderManager.this) {
                        mjpegEncoder.stopCapture();
                    }
                }
            });
            // Buffer size is width × rotated height × 2 × frame rate, for example 640 × 480 × 2 ×
            // 30 = 18,432,000, with 3 buffers.
            mjpegCodec.setBufferCount(3, options.getPreviewWidth() * options.getPreviewHeightRotated() * 2
                    * options.getFrameRate());
            mjpegCodec.prepare();
        }
    }

    /**
     * Forwards frame timestamps only while a JPEG encoder exists, which is after the MJPEG
     * callback has first started.
     */
    public void feedTimestamp(long timestampNanos) {
        if (mjpegEncoder != null)
            mjpegEncoder.captureFrame(timestampNanos);
    }

    /**
     * Cancels any pending delayed stop before freeing both encoders, so the timer task cannot fire
     * after release.
     */
    public void release() {
        synchronized (this) {
            if (timer != null)
                timer.cancel();
        }
        if (avcEncoder != null) {
            avcEncoder.release();
            avcEncoder = null;
        }
        if (mjpegEncoder != null) {
            mjpegEncoder.shutdown();
            mjpegEncoder = null;
        }
    }

    /**
     * Rebuilds both encoders with the current config. The JPEG encoder resumes capture if it was
     * capturing or the stream was started, and the H.264 encoder starts again only if it opened
     * and the stream was started. Returns whether the new H.264 encoder opened.
     */
    public boolean restart() {
        boolean autoRestCoder = !CameraOptions.isPhotoEnabledSetting() || !CameraOptions.isPhotoDisableVideo();
        if (mjpegEncoder != null) {
            boolean capt = mjpegEncoder.isCapturing();
            mjpegEncoder.shutdown();
            mjpegEncoder = new JpegEncoder(mjpegCodec, config);
            if (autoRestCoder && (capt || started))
                mjpegEncoder.startCapture();
        }

        if (avcEncoder != null)
            avcEncoder.release();

        DebugInfo.onEncoderStart(config);
        avcEncoder = new H264Encoder(context, avcCodec, config);
        boolean rc = avcEncoder.open();
        if (rc && started && autoRestCoder)
            avcEncoder.start();
        return rc;
    }

    public Surface getInputSurface() {
        return avcEncoder.getInputSurface();
    }

    public boolean isEncoding() {
        if(avcEncoder != null)
            return avcEncoder.isRunning();
        return false;
    }

    public boolean isActive() {
        // Because && binds tighter than ||, this is true when the H.264 encoder exists and is
        // ready, or when any JPEG encoder exists.
        return (avcEncoder != null && avcEncoder.isReady() || mjpegEncoder != null) ;
    }

    public void flush() {

        if (avcEncoder != null)
            avcEncoder.requestKeyFrame();
    }

    /**
     * Only acts in JPEG mode, and returns whether it did. The preview frame rate is refreshed even
     * when no JPEG encoder exists yet.
     */
    public boolean applyThrottle(GlPreviewCore previewCore) {
        if (config.isJpegEnabled()) {
            if (previewCore != null)
                previewCore.updateFrameRate();
            int jpegQuality = CameraOptions.getEncoderJpegQuality();
            // Integer arithmetic with quality q: (q − override × q / bitrate) × (100 −
            // fpsImportance) / 100. For example, q=80, override=1000, bitrate=2000 and
            // importance=50 give (80−40)×50/100=20, so quality is set to 60.
            int stolenBitsPerFrame = (jpegQuality - config.getBitrateOverride() * CameraOptions.getEncoderJpegQuality() / config.getBitrate())
                    * (100 - config.getFpsImportance()) / 100;
            if (mjpegEncoder != null)
                mjpegEncoder.setQuality(jpegQuality - stolenBitsPerFrame);
            return true;
        }
        return false;
    }

    public void setListener(EventDispatcher listener) {
        this.listener = listener;
    }

}
