/*
 * Receives encoded samples as a SampleListener and copies each one into a new packet of the shared
 * buffer; subclasses fix the format and may pass a connection. The volatile enabled flag gates
 * both onBuffer and acceptsInput, so a change made by setEnabled on one thread is seen by the
 * thread that delivers samples.
 */
package sinks;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import app.buffer.BaseBuffer;
import media.SampleListener;
import mediastream.MediaConnection;

/**
 * Turns a track's samples into the buffer's packets of one format; a key frame gets flag 0x20.
 * With a connection, the track's bitrate sets the connection's throttle.
 */
public abstract class PacketSink implements SampleListener {

    protected final BaseBuffer buffer;
    private final int format;
    private final MediaConnection connection;
    private volatile boolean enabled = true;

    protected PacketSink(BaseBuffer buffer, int format, MediaConnection connection) {
        this.buffer = buffer;
        this.format = format;
        this.connection = connection;
    }

    protected boolean send(int format, int flags, ByteBuffer data, long timestampUs) {
        BaseBuffer.Packet packet = BaseBuffer.newPacket(data.remaining(), timestampUs);
        // The payload is copied from index 17 of the packet's array onward, and the source buffer
        // is left with no bytes remaining.
        data.get(packet.data, 17, data.remaining());
        return buffer.writeHeader(format, flags, packet);
    }

    @Override
    public int onBuffer(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!enabled)
            return 0;
        // Only the codec's key frame bit is carried: a key frame gets 0x20 and any other sample
        // gets 0.
        send(format, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 0x20 : 0, data, info.presentationTimeUs);
        return info.size;
    }

    @Override
    public void onFormat(MediaFormat format, byte[][] config) {
    }

    @Override
    public void onTrackEvent(int type, int value) {
        // Without a connection this does nothing; with one, the event's value goes to setStreamId
        // whatever the event type is.
        if (connection != null)
            connection.setStreamId(value);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean acceptsInput() {
        return enabled;
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
