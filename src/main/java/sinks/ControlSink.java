/*
 * Sends format 1 packets with no connection, so track events change nothing.
 */
package sinks;

import app.buffer.BaseBuffer;

/**
 * The 8-bit sound of track 1, as format 1.
 */
public class ControlSink extends PacketSink {

    public ControlSink(BaseBuffer buffer) {
        super(buffer, 1, null);
    }
}
