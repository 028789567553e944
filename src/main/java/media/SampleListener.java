/*
 * Defines what DisplayInfo calls on each taker: format and track events, sample buffers when
 * acceptsInput() is true, activation as it joins or leaves, and close when the hub stops.
 */
package media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Takes a track's samples.
 */
public interface SampleListener {

    int onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void onFormat(MediaFormat format, byte[][] config);

    void onTrackEvent(int type, int value);

    void close();

    boolean acceptsInput();

    void setActive(boolean active);

    default void setEnabled(boolean enabled) {
    }
}
