package sinks;

import app.buffer.BaseBuffer;
import mediastream.MediaConnection;

/**
 * The motion JPEG of track 3, as format 3; the track's bitrate sets the connection's throttle.
 */
public class RawSink extends PacketSink {

    private final MediaConnection connection;

    public RawSink(BaseBuffer buffer, MediaConnection connection) {
        super(buffer, 3);
        this.connection = connection;
    }

    @Override
    public void onTrackEvent(int type, int value) {
        connection.setStreamId(value);
    }
}
