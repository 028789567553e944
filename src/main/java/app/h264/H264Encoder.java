/*
 * Wraps an Android MediaCodec H.264 encoder that takes frames through an input Surface and drains
 * encoded output on its own thread. open() builds the format and codec; start() calls it when no
 * codec exists yet and then launches run(). The frame producer draws into getInputSurface(). run()
 * starts the codec, pulls output buffers, and passes SPS/PPS parameter sets and frames to the
 * callback. On exit it stops and releases the codec and surface. release() only clears the
 * volatile running and ready flags, which the caller's thread and the encoder thread share and the
 * drain loop reads to end itself.
 */
package app.h264;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import app.core.EventDispatcher;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.debug.DebugInfo;
import app.camera.options.CameraOptions;
import app.encoder.VideoEncoderTools;
import app.stream.EncoderCallback2;
import mediastream.DebugTiming;

/**
 * Encodes H.264 video from the codec's input surface on its own thread.
 */
public class H264Encoder implements Runnable
{
    private EventDispatcher logger;
    private EncoderCallback2 callback;
    /**
     * Set true by start() before the thread launches and cleared by release() or at the end of
     * run(). The drain loop checks it on each pass, so a release takes effect within one 100 ms
     * dequeue timeout.
     */
    private volatile boolean running;
    private CameraOptions config;
    private Thread thread;
    private MediaFormat outputFormat;
    private MediaCodec codec;
    private Surface inputSurface;
    /**
     * True from the moment run() has started the codec until release() or loop exit; frames reach
     * the callback only while it is set.
     */
    private volatile boolean ready;
    /**
     * Latest presentation time seen so far, starting at 0; output buffers stamped earlier than
     * this are released without being forwarded.
     */
    private long lastPtsUs;

    public H264Encoder(EventDispatcher logger, EncoderCallback2 callback, CameraOptions config)
    {
        this.running = false;
        this.ready = false;
        this.codec = null;
        this.thread = null;
        this.inputSurface = null;
        this.logger = logger;
        this.callback = callback;
        this.config = config;
    }

    /**
     * Estimates the bitrate from quality, size and frame rate, plus 100 KiB.
     */
    public static int estimateBitrate(int quality, int width, int height, int frameRate)
    {
        // Quality 2 gives factor 1.0 and each step adds 0.35. For quality 2, 1280x720 at 30 fps:
        // 1280*720*30*1.0/8 = 3,456,000, plus 102,400 gives 3,558,400.
        double k = (quality - 2) * 0.35 + 1.0;
        return (int) (width * height * frameRate * k / 8.0) + 100 * 1024;
    }

    /**
     * Estimates the bitrate for the given options.
     */
    public static int estimateBitrate(CameraOptions options)
    {
        return estimateBitrate(options.getQuality(), options.getPreviewWidth(), options.getPreviewHeightRotated(), options.getFrameRate());
    }

    private void handleCodecConfig(MediaFormat outputFormat, byte[][] params)
    {
        try {
            // The key combines encoder name, rotated size, frame rate, estimated bitrate in KiB
            // and key-frame interval, so stored parameters are reused only for an identical setup.
            String persistId = "H264 " + config.getEncoderName() + " " + config.getPreviewWidth() + "x" + config.getPreviewHeightRotated() + "-" + config.getFrameRate() + " " + estimateBitrate(config) / 1024 + " " + config.getKeyFrameInterval();
            // When extraction yielded nothing, fall back to the parameters stored for this setup;
            // if none are stored, params stays null and the callback is skipped.
            if (params == null) {
                String fromPref = (String) PrefStore.getHashObj(PrefKey.ENCODER_H264_PARAMS2, persistId);
                if (fromPref != null) {
                    params = H264ParamCodec.decodeParams(fromPref);
                }
            } else {
                // A fresh {pps, sps} pair is stored for later fallback before the callback
                // receives it.
                if (params.length == 2) {
                    String persist = H264ParamCodec.encodeParams(params);
                    if (persist != null) {
                        PrefStore.putHashObj(PrefKey.ENCODER_H264_PARAMS2, persistId, persist);
                    }
                    if (params[1] != null && params[1].length >= 4) {
                        // SPS bytes 1 and 3: profile and level
                        DebugInfo.setProfileLevel(params[1][1], params[1][3]);
                    }
                }
            }
        } catch (Exception e) {
            logger.logError("H264Encoder", "codecConfig", e);
        }

        if (callback != null && params != null) {
            callback.setFormat(outputFormat, params);
        }
    }

    public static MediaFormat createMediaFormat(CameraOptions config)
    {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.getPreviewWidth(), config.getPreviewHeightRotated());
        // With JPEG enabled the configured bitrate is used as is; otherwise the effective bitrate
        // is used.
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.isJpegEnabled() ? config.getBitrate() : config.getEffectiveBitrate());
        int frameRate = config.getFrameRate();
        // Frame rates of 0 or 1 are raised to 2 before being set on the format.
        int frFixed = frameRate <= 1 ? 2 : frameRate;
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frFixed);
        // Profile and level are set only when the preference enables them, defaulting to AVC
        // Baseline at level 3.1.
        if (PrefStore.getBooleanOr(PrefKey.PROFILE_ENABLE, false)) {
            format.setInteger(MediaFormat.KEY_PROFILE, PrefStore.getInt(PrefKey.PROFILE_NAME, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline));
            format.setInteger(MediaFormat.KEY_LEVEL, PrefStore.getInt(PrefKey.PROFILE_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31));
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        int keyFrameIntervalMs = config.getKeyFrameInterval();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // The interval is kept in milliseconds, so 2500 ms becomes 2.5 seconds here. The older
            // branch truncates 2500 ms to 2 and turns 500 ms into 1.
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, (float)keyFrameIntervalMs / 1000);
        } else {
            // older APIs only take whole seconds, at least 1
            int keyFrameSeconds = keyFrameIntervalMs / 1000;
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameSeconds > 0 ? keyFrameSeconds : 1);
        }
        return format;
    }

    public static MediaCodec createCodec(String publicCodecName) throws IOException
    {
        MediaCodec codec = null;
        String codecName = null;
        // Without a name, the platform's default AVC encoder is tried first. If that gives null,
        // the first listed AVC encoder name is used instead.
        if (publicCodecName == null) {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (codec == null) {
                LinkedList<String> codecNames = VideoEncoderTools.listAvcEncoderNames();
                if (codecNames != null && codecNames.size() > 0) {
                    codecName = codecNames.getFirst();
                }
            }
        } else {
            codecName = publicCodecName;
        }
        if (codec == null) {
            codec = MediaCodec.createByCodecName(codecName);
        }
        return codec;
    }

    /**
     * The codec and surface are stopped and released by run() on its way out, not here.
     */
    public synchronized void release()
    {
        try {
            ready = false;
            running = false;
        } catch (Exception e) {
            AppLogger.info("H264Encoder", "release", e);
        }
    }

    public Surface getInputSurface()
    {
        return inputSurface;
    }

    public boolean isRunning()
    {
        return running;
    }

    public boolean isReady()
    {
        return ready;
    }

    public boolean open()
    {
        try {
            // Any failure in building the format, creating the codec, configuring it or creating
            // the surface is logged as fatal and reported as false. Fields assigned before the
            // failure keep their values.
            this.outputFormat = createMediaFormat(config);
            this.codec = createCodec(config.getEncoderName());
            codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure and before the
            // codec starts, which run() does later.
            inputSurface = codec.createInputSurface();
            return true;
        } catch (Exception e) {
            logger.logFatalCause("H264Encoder", "open", e);
            return false;
        }
    }

    public void requestKeyFrame()
    {
        // Sync-frame requests exist from API 19 on; on older versions this does nothing. An
        // IllegalStateException, thrown when the codec is not executing, is logged and ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                codec.setParameters(params);
            } catch (IllegalStateException e) {
                AppLogger.error("H264Encoder", "requestKeyFrame", e);
            }
        }
    }

    public void start()
    {
        // A second start while running is ignored. running is set before the thread starts so that
        // the loop condition holds on the first pass.
        if (!running) {
            if (codec == null) {
                open();
            }
            thread = new Thread(this);
            thread.setName("H264Encoder");
            running = true;
            thread.start();
        }
    }

    @Override
    public void run()
    {
        try {
            // After the codec is running, the callback is configured with 0 and the effective
            // bitrate.
            codec.start();
            if (callback != null) {
                callback.configure(0, config.getEffectiveBitrate());
            }
            // Entries of this array are indexed by the status returned from dequeueOutputBuffer.
            // It is fetched again when the codec reports that the buffers or the format changed.
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            ready = true;
            // Ensures parameter sets from the output format reach the callback once per run,
            // before the first frame, whether or not a codec-config buffer came first.
            boolean initParams = true;
            while (logger.isRunning() && running && !thread.isInterrupted()) {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Waits at most 100,000 microseconds (100 ms). Negative statuses other than the
                // two changes handled below simply loop, so the flags are rechecked.
                int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 100000);
                if (encoderStatus >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[encoderStatus];
                    // Buffers whose timestamp goes backwards are dropped, but they are still
                    // released below.
                    if (lastPtsUs <= bufferInfo.presentationTimeUs) {
                        lastPtsUs = bufferInfo.presentationTimeUs;
                        if (bufferInfo.size > 0) {
                            // Both parameter extraction and the callback read from the buffer's
                            // position, so it is rewound to the start.
                            if (outputBuffer.position() != 0) {
                                ((Buffer) outputBuffer).position(0);
                            }
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                // codec config buffer holds SPS and PPS
                                handleCodecConfig(codec.getOutputFormat(), H264Tools.extractNalUnits(outputBuffer, bufferInfo.size));
                            } else {
                                if (initParams) {
                                    // The configured format goes to the callback, but the
                                    // parameter sets come from the codec's live output format.
                                    handleCodecConfig(outputFormat, H264Tools.extractParamSets(codec.getOutputFormat()));
                                    initParams = false;
                                }
                                DebugInfo.countH264Frame(1);
                                if (ready && callback != null) {
                                    DebugTiming.logEncoderTick(bufferInfo.presentationTimeUs);
                                    callback.write(outputBuffer, bufferInfo);
                                }
                            }
                        }
                    }
                    // Every dequeued buffer is returned to the codec, whether forwarded or not,
                    // before the end-of-stream check.
                    codec.releaseOutputBuffer(encoderStatus, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                       // End of stream leaves the loop through the catch below, which logs it as
                       // fatal while running is still set.
                       throw new Exception("End of stream");
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                    // A changed format may carry new parameter sets, so they are extracted again
                    // and sent to the callback.
                    handleCodecConfig(codec.getOutputFormat(), H264Tools.extractParamSets(codec.getOutputFormat()));
                }
            }
        } catch (Exception e) {
            // Errors after release() cleared running, or after an interrupt, arise during shutdown
            // and are not reported.
            if (running && !thread.isInterrupted()) {
                logger.logFatalCause("H264Encoder", "run", e);
            }
        }
        try {
            running = false;
            ready = false;
            if (codec != null) {
                // run() started the codec, so it is stopped before its release.
                codec.stop();
                codec.release();
                codec = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        } catch (Exception e) {
            AppLogger.info("H264Encoder", "close2", e);
        }

    }
}
