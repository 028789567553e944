/*
 * Routes each track's samples from one producer, an EncoderCallback set through setListener, to
 * any number of SampleListeners. Producers call the Track's EncoderCallback2 methods: setFormat,
 * configure and write fan out to the current takers, and the last format is replayed to every
 * taker that joins later. Track.update() is the only place that starts or stops a producer. It
 * runs after every change to the takers, the producer or the started flag, and it compares against
 * running, so start() and stop() are called once for each change of state.
 */
package media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import app.camera.options.CameraOptions;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import app.stream.EncoderCallback;
import app.stream.EncoderCallback2;
import recording.Recorder;

/**
 * The hub between the producers and the takers of the stream's tracks: 0 H.264 video, 1 8-bit
 * sound, 2 AAC sound, 3 motion JPEG. While started, a track's producer runs as long as the track
 * has a sink or a listener, and each sample goes to all of them.
 */
public class DisplayInfo {

    /**
     * Track indexes run from 0 to 3, as listed above; any larger index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int TRACKS = 4;

    private final EventDispatcher controlHandler;
    private final Track[] tracks = new Track[TRACKS];
    /**
     * Shared by all tracks: start() and stop() write it, and each track's synchronized update()
     * reads it.
     */
    private volatile boolean started;

    public DisplayInfo(EventDispatcher controlHandler) {
        this.controlHandler = controlHandler;
    }

    public class Track implements EncoderCallback2, TrackSource {

        private final String mime;
        /**
         * Copy-on-write, so write() and the other loops iterate over a snapshot and never see a
         * concurrent modification while takers are added or removed.
         */
        private final CopyOnWriteArrayList<SampleListener> takers = new CopyOnWriteArrayList<>();
        private EncoderCallback producer;
        /**
         * Whether the producer has been started, so update() acts only when the desired state
         * changes.
         */
        private boolean running;
        private volatile MediaFormat format;
        private volatile long bytesPerSecond;

        Track(String mime) {
            this.mime = mime;
        }

        synchronized void update() {
            // With started true, one taker and a producer set, run is true; removing the last
            // taker makes it false, and producer.stop() is called exactly once.
            boolean run = started && !takers.isEmpty() && producer != null;
            if (run != running) {
                running = run;
                if (run)
                    producer.start();
                else
                    producer.stop();
            }
        }

        void add(SampleListener taker) {
            // Null and duplicate takers are ignored, but update() still runs.
            if (taker != null && !takers.contains(taker)) {
                takers.add(taker);
                taker.setActive(true);
                // A taker that joins late gets the last format at once, with a null config,
                // because the codec config is not kept.
                if (format != null)
                    taker.onFormat(format, null);
            }
            update();
        }

        void remove(SampleListener taker) {
            if (takers.remove(taker))
                taker.setActive(false);
            update();
        }

        @Override
        public void setListener(EncoderCallback listener) {
            // A new producer has not been started yet, even when the one it replaces had been.
            producer = listener;
            running = false;
            update();
        }

        @Override
        public void setOptions(CameraOptions options) {
            // The producers read their options themselves.
        }

        @Override
        public void setBufferCount(int count, int bytesPerSecond) {
            this.bytesPerSecond = bytesPerSecond;
        }

        @Override
        public void prepare() {
            update();
        }

        @Override
        public void configure(int type, int bitrate) {
            // The bitrate is in bits per second, so a bitrate of 800000 gives 100000 bytes per
            // second.
            bytesPerSecond = bitrate / 8;
            for (SampleListener taker : takers)
                taker.onTrackEvent(type, bitrate);
        }

        @Override
        public void setFormat(MediaFormat format, byte[][] config) {
            this.format = format;
            for (SampleListener taker : takers)
                taker.onFormat(format, config);
        }

        @Override
        public void write(ByteBuffer data, MediaCodec.BufferInfo info) {
            int position = data.position();
            for (SampleListener taker : takers)
                if (taker.acceptsInput()) {
                    // Every taker starts reading at the same position, because onBuffer may
                    // advance the shared buffer.
                    data.position(position);
                    taker.onBuffer(data, info);
                }
        }

        @Override
        public MediaFormat getFormat() {
            return format;
        }

        @Override
        public long getBytesPerSecond() {
            return bytesPerSecond;
        }

        @Override
        public void setSampleListener(SampleListener listener) {
            add(listener);
        }
    }

    public synchronized EncoderCallback2 createEncoderCallback(String mime, int track) {
        // Replaces whatever Track was at that index, together with its takers.
        tracks[track] = new Track(mime);
        return tracks[track];
    }

    public TrackSource getTrack(int track) {
        return tracks[track];
    }

    /**
     * Creates a track with no producer, so takers can register before a producer exists; it stays
     * idle until setListener gives it one.
     */
    private Track track(int track) {
        if (tracks[track] == null)
            tracks[track] = new Track(null);
        return tracks[track];
    }

    public void addSink(int track, SampleListener sink) {
        track(track).add(sink);
    }

    /**
     * Takes the sink off the track.
     */
    public void setSink(int track, SampleListener sink) {
        track(track).remove(sink);
    }

    public void addListener(int track, SampleListener listener) {
        track(track).add(listener);
    }

    public void removeListener(int track, SampleListener listener) {
        track(track).remove(listener);
    }

    /**
     * With RECORD on, a Recorder records the tracks until the control handler ends.
     */
    public void start() {
        started = true;
        // The Recorder gets the control handler and this hub; no reference to it is kept here.
        if (PrefStore.getBooleanOr(PrefKey.RECORD, false))
            new Recorder(controlHandler, this);
        resume();
    }

    /**
     * Starts again each producer that has takers.
     */
    public void resume() {
        // update() starts only the tracks whose running flag is false, so a producer that is
        // already running is not started a second time.
        for (Track track : tracks)
            if (track != null)
                track.update();
    }

    public void stop() {
        started = false;
        for (Track track : tracks)
            if (track != null) {
                track.update();
                // Takers are closed but not removed, so a later start() runs the producer for them
                // again.
                for (SampleListener taker : track.takers)
                    taker.close();
            }
    }
}
