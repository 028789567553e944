/*
 * Adds to PacketSink by sending the codec config as a single packet when the format is reported.
 */
package sinks;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

import app.buffer.BaseBuffer;
import mediastream.MediaConnection;

/**
 * The H.264 of track 0: frames as format 0, and the codec's PPS and SPS as format 2, after which
 * the buffer waits for a key frame.
 */
public class VideoSink extends PacketSink {

    public VideoSink(BaseBuffer buffer, MediaConnection connection) {
        super(buffer, 0, connection);
    }

    @Override
    public void onFormat(MediaFormat format, byte[][] config) {
        if (config == null || !acceptsInput())
            return;
        // The parts are joined in array order into one buffer sized to their total; an empty array
        // still sends an empty packet.
        int size = 0;
        for (byte[] part : config)
            size += part.length;
        ByteBuffer data = ByteBuffer.allocate(size);
        for (byte[] part : config)
            data.put(part);
        data.flip();
        // flip makes the joined bytes readable; the timestamp is the monotonic clock in
        // microseconds, not a sample time.
        send(2, 0, data, System.nanoTime() / 1000);
    }
}
