/*
 * Sends format 3 packets and passes track events on to its connection.
 */
package sinks;

import app.buffer.BaseBuffer;
import mediastream.MediaConnection;

/**
 * The motion JPEG of track 3, as format 3.
 */
public class RawSink extends PacketSink {

    public RawSink(BaseBuffer buffer, MediaConnection connection) {
        super(buffer, 3, connection);
    }
}
