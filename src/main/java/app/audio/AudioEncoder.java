/*
 * Captures 8 kHz mono 16-bit microphone audio on its own thread and feeds it to two sinks. Every
 * read is compressed by SampleCompressor to one byte per sample and written to rawSink. When an
 * encodedSink is given, the same PCM also goes through an AAC MediaCodec whose output is written
 * to encodedSink. open() must run first: it picks an input source, configures the codec and starts
 * the thread that runs run(). Raw writes happen only while the rawSink listener has turned running
 * on; release() stops the thread and frees the recorder and codec.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import app.stream.EncoderCallback;
import app.stream.EncoderCallback2;

public class AudioEncoder implements Runnable {
    private Thread thread;
    private AudioRecord audioRecord;
    private MediaCodec mediaCodec;
    private AudioRenderer renderer;
    private EventDispatcher reporter;
    private EncoderCallback2 rawSink, encodedSink;
    /**
     * Set and cleared by the rawSink listener registered in the constructor and read by the
     * capture thread, hence volatile; it gates only rawSink writes, while capture and AAC encoding
     * go on regardless.
     */
    private volatile boolean running = false;
    /**
     * Presentation time of the last AAC buffer passed on; output stamped earlier than this is
     * dropped, so encodedSink sees non-decreasing times.
     */
    private long lastPresentationTimeUs = 0;
    /**
     * Set by open() as a byte count; the raw-only path of run() halves it in place into a count of
     * shorts.
     */
    private int bufferSize;
    /**
     * Tried in this order by open(); the first source whose AudioRecord initializes is kept.
     */
    private static final int[] sourceOrder = {
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER
    };
    /**
     * The same sources in reverse, used when the DEBUG_DISABLE_AUDIO_ROUTING preference is set.
     */
    private static final int[] debugSourceOrder = {
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT
    };

    public AudioEncoder(AudioRenderer renderer, EventDispatcher reporter
            , EncoderCallback2 rawSink, EncoderCallback2 encodedSink) {
        this.audioRecord = null;
        this.mediaCodec = null;
        this.renderer = renderer;
        this.reporter = reporter;
        this.rawSink = rawSink;
        // running starts false, so nothing reaches rawSink until the sink calls start() on this
        // listener; stop() pauses raw writes without stopping capture.
        rawSink.setListener(new EncoderCallback() {
            @Override
            public void start() {
                running = true;
            }
            @Override
            public void stop() {
                running = false;
            }
        });
        this.encodedSink = encodedSink;
    }

    public void release() {
        try {
            long ts = System.nanoTime();
            // Clearing the sinks first makes the raw-only loop skip its write, because that loop
            // checks rawSink for null before writing.
            this.rawSink = null;
            this.encodedSink = null;
            // The interrupt ends either loop in run() at its next check; the recorder and codec
            // are released right after, without waiting for the thread to exit.
            if(thread != null) { if(!thread.isInterrupted()) thread.interrupt(); }
            try { if(audioRecord != null) { audioRecord.release(); audioRecord = null; } } catch (Exception e) { AppLogger.info("AudioEncoder", "release audioRecord", e); }
            try { if(mediaCodec != null) { mediaCodec.stop(); mediaCodec.release(); mediaCodec = null; } } catch (Exception e) { AppLogger.info("AudioEncoder", "release mediaCodec", e); }
            // Elapsed time over 1e9 ns (one second) is logged in whole seconds by integer
            // division, e.g. 2.7e9 ns logs 2, and is also shown as a toast.
            if(System.nanoTime() - ts > 1e9) {
                AppLogger.errorMessage("AudioEncoder", "~audioRecord release() " + (System.nanoTime() - ts) / 1000000000);
                AppLogger.toast("long audioRecord release()");
            }
        } catch (Exception e) {
            reporter.logError("AudioEncoder", "release", e);
        }
    }

    @SuppressLint("MissingPermission")
    public boolean open() {
        try {

            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
            int sampleRateInHz = 8000;
            // Twice the platform minimum, e.g. a 640-byte minimum gives 1280 bytes;
            // getMinBufferSize returns a negative error code for unsupported parameters, and the
            // check below turns that into a failure.
            bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfiguration, audioFormat) * 2;
            MediaFormat format;

            if (bufferSize <= 0) {
                throw new Exception("Invalid channel configuration");
            }

            int[] source = PrefStore.getBoolean(PrefKey.DEBUG_DISABLE_AUDIO_ROUTING)
                    ? debugSourceOrder : sourceOrder;
            // A source whose constructor throws or leaves the recorder uninitialized is released
            // and skipped; the loop stops at the first one that works, and open() fails if none
            // does.
            for (int src: source) {
                try {
                    audioRecord = new AudioRecord(src, sampleRateInHz, channelConfiguration, audioFormat, bufferSize);
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) { audioRecord.release(); audioRecord = null; }
                } catch (Exception ignored) { audioRecord = null; }
                if (audioRecord != null) break;
            }
            if (null == audioRecord) throw new Exception("audioRecord STATE_UNINITIALIZED");

            // The codec is created only when encodedSink is given, and run() picks its loop by the
            // same test; the input size limit equals bufferSize because each read fills at most
            // that many bytes of one input buffer.
            if (encodedSink != null) {
                format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRateInHz);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
                encodedSink.configure(3, 64000);
                encodedSink.setFormat(format, null);
                mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            // The thread starts only after every step above succeeds; any exception is logged as
            // fatal and open() returns false with no thread started.
            thread = new Thread(this);
            thread.setName("AudioEncoder");
            thread.start();
            return true;
        } catch (Exception e) {
            reporter.logFatalCause("AudioEncoder", "open", e);
            return false;
        }
    }

    public void run() {
        int noDataCnt = 0;
        try {
            // Recording starts on this thread rather than in open(), so nothing is captured before
            // the thread runs.
            audioRecord.startRecording();
            rawSink.configure(1, 64000);
            if (encodedSink == null) {
                // Halving turns the byte size into a count of shorts covering the same audio, e.g.
                // 1280 bytes become 640 samples. read() on a short array returns samples read, and
                // each sample compresses to one byte, so readBytes is both the sample count and
                // the compressed length.
                short[] samples = new short[bufferSize /= 2];
                // Unlike the AAC loop, this loop also ends when the reporter stops running.
                while(reporter.isRunning() && !thread.isInterrupted()) {
                    int readBytes = audioRecord.read(samples, 0, bufferSize);
                    if(readBytes > 0 && rawSink != null) {
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        // Timestamps are capture times from nanoTime in microseconds, not derived
                        // from the sample count.
                        bufferInfo.presentationTimeUs = System.nanoTime() / 1000;
                        bufferInfo.size = readBytes;
                        byte[] compressedBuffer = new byte[readBytes];
                        SampleCompressor.compressSamples(samples, readBytes, compressedBuffer);
                        if(running) rawSink.write(ByteBuffer.wrap(compressedBuffer), bufferInfo);
                        noDataCnt = 0;
                    } else if(readBytes != AudioRecord.ERROR_INVALID_OPERATION && readBytes != AudioRecord.ERROR_BAD_VALUE) {
                        if (readBytes == 0) {
                            noDataCnt += 1;
                            // Eleven zero reads in a row make AudioRenderer schedule a rebuild and
                            // end this thread; the renderer replaces the whole encoder one second
                            // later.
                            if (noDataCnt > 10) {
                                renderer.restart();
                                AppLogger.errorMessage("AudioEncoder", "~restart");
                                break;
                            }
                        }
                    } else {
                        AppLogger.infoMessage("AudioEncoder", "Error AudioRecord: " + readBytes);
                    }
                }
            } else {
                mediaCodec.start();
                MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
                ByteBuffer[] encoderOutputBuffers = mediaCodec.getOutputBuffers();
                ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                MediaCodec.BufferInfo outBuffer;
                int inBufferIndex;
                int readBytes;
                int outBufferIndex;
                while(!thread.isInterrupted()) {
                    // Waits up to 10 ms (10000 microseconds) for an input buffer; when none is
                    // free, the loop still drains output below so the codec can progress.
                    inBufferIndex = mediaCodec.dequeueInputBuffer(10000);
                    if(inBufferIndex >= 0) {
                        ((Buffer) inputBuffers[inBufferIndex]).clear();
                        // Reads up to bufferSize bytes of PCM straight into the codec input
                        // buffer; bufferSize is still in bytes here because only the raw-only path
                        // halves it.
                        readBytes = audioRecord.read(inputBuffers[inBufferIndex], bufferSize);
                        if(readBytes > 0) {
                            outBuffer = new MediaCodec.BufferInfo();
                            outBuffer.presentationTimeUs = System.nanoTime() / 1000;
                            // Shifting the byte count right by one gives 16-bit samples, e.g. 1280
                            // bytes are 640 samples; compressBuffer reads that many shorts and
                            // restores the buffer position, so the full readBytes are then queued
                            // from offset 0.
                            outBuffer.size = readBytes >> 1;
                            byte[] compressedBuffer = new byte[readBytes];
                            SampleCompressor.compressBuffer(inputBuffers[inBufferIndex], outBuffer.size, compressedBuffer);
                            if (running) rawSink.write(ByteBuffer.wrap(compressedBuffer), outBuffer);
                            // The codec input gets the same timestamp as the raw write, so both
                            // sinks see matching times for this chunk.
                            mediaCodec.queueInputBuffer(inBufferIndex, 0, readBytes, outBuffer.presentationTimeUs, 0);
                            noDataCnt = 0;
                        } else if(readBytes != AudioRecord.ERROR_INVALID_OPERATION && readBytes != AudioRecord.ERROR_BAD_VALUE) {
                            if (readBytes == 0) {
                                noDataCnt += 1;
                                if (noDataCnt > 10) {
                                    renderer.restart();
                                    AppLogger.errorMessage("AudioEncoder", "~restart");
                                    break;
                                }
                            }
                        } else {
                            AppLogger.infoMessage("AudioEncoder", "Error AudioRecord: " + readBytes);
                        }
                    }
                    // Output is polled once per iteration, also with a 10 ms wait, so at most one
                    // encoded buffer is handled per pass.
                    outBufferIndex = mediaCodec.dequeueOutputBuffer(mBufferInfo, 10000);
                    if(outBufferIndex >= 0) {
                        outBuffer = mBufferInfo;
                        ByteBuffer encodedData = encoderOutputBuffers[outBufferIndex];
                        if(encodedSink != null) {
                            // Buffers stamped earlier than the last one passed on are skipped but
                            // still released below.
                            if(lastPresentationTimeUs <= outBuffer.presentationTimeUs) {
                                lastPresentationTimeUs = outBuffer.presentationTimeUs;
                                if(outBuffer.size > 0) {
                                    // The position is reset so the sink reads the buffer from its
                                    // start.
                                    if(encodedData.position() != 0) {
                                        ((Buffer) encodedData).position(0);
                                    }
                                    // Config data goes to the sink through setFormat, not through
                                    // write.
                                    if((outBuffer.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                        encodedSink.write(encodedData, outBuffer);
                                    }
                                }
                            }
                            // The throw ends the loop through the catch below.
                            if((outBuffer.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) throw new Exception("End of stream");
                        }
                        // Each dequeued output buffer goes back to the codec as soon as the sink's
                        // write returns, so its data is valid only during that call.
                        mediaCodec.releaseOutputBuffer(outBufferIndex, false);
                    } else if(outBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || outBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        encoderOutputBuffers = mediaCodec.getOutputBuffers();
                        if (encodedSink != null) encodedSink.setFormat(mediaCodec.getOutputFormat(), null);
                    }
                }
            }
        } catch(Exception e) {
            // An interrupt means release() stopped the thread, so exceptions after it are not
            // reported.
            if(!thread.isInterrupted()) reporter.logFatalCause("AudioEncoder", "run", e);
        }
    }
}
