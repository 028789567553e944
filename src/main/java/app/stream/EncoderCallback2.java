/*
 * Declares how a producer is wired to an EncoderCallback listener, given options and buffer sizes,
 * prepared and configured, then handed a MediaFormat with config arrays and ByteBuffer samples
 * with MediaCodec.BufferInfo; nothing here enforces a call order.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import app.camera.options.CameraOptions;

/**
 * The producer's side of a track: what it sets up, and the format and samples it writes.
 */
public interface EncoderCallback2 {

    void setListener(EncoderCallback listener);

    void setOptions(CameraOptions options);

    void setBufferCount(int count, int bytesPerSecond);

    void prepare();

    /**
     * type 0 is video, 1 raw sound, 3 encoded sound; the value is the bitrate.
     */
    void configure(int type, int bitrate);

    void setFormat(MediaFormat format, byte[][] config);

    void write(ByteBuffer data, MediaCodec.BufferInfo info);
}
