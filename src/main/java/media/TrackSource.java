/*
 * The read side of a track: its format, its byte rate, and a way to join as a taker.
 */
package media;

import android.media.MediaFormat;

public interface TrackSource {

    /**
     * Null until the producer has written it.
     */
    MediaFormat getFormat();

    long getBytesPerSecond();

    void setSampleListener(SampleListener listener);
}
