/*
 * Holds one live AudioEncoder, built and opened in the constructor, and rebuilds it when that
 * encoder calls restart() after stalled input. The rebuild runs on a Timer thread one second
 * later. The encoder swap and release() both lock this object, so they do not overlap. The
 * renderer also registers itself as the rawSink listener, with start and stop that do nothing.
 */
package app.audio;

import java.util.Timer;
import java.util.TimerTask;

import app.core.EventDispatcher;
import app.stream.EncoderCallback;
import app.stream.EncoderCallback2;

public class AudioRenderer implements EncoderCallback {

    private EncoderCallback2 rawSink, encodedSink;
    private Timer timer;
    private EventDispatcher reporter;
    private AudioEncoder encoder;

    public AudioRenderer(EventDispatcher errReporter, EncoderCallback2 rawSink, EncoderCallback2 encodedSink) {
        reporter = errReporter;
        this.rawSink = rawSink;
        rawSink.setListener(this);
        this.encodedSink = encodedSink;
        synchronized (this) {
            encoder = new AudioEncoder(this, reporter, rawSink, encodedSink);
            encoder.open();
        }
    }

    public void release() {
        synchronized (this) {
            if (timer != null) timer.cancel();
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
        }
    }

    public void restart() {
        // Cancelling the pending timer means several restart calls within one second lead to a
        // single rebuild.
        if (timer != null) timer.cancel();
        timer = new Timer("TIMER_AudioRender");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AudioRenderer.this) {
                    if (encoder != null) { encoder.release(); encoder = null; }
                    encoder = new AudioEncoder(AudioRenderer.this,
                            AudioRenderer.this.reporter, rawSink, encodedSink);
                    encoder.open();
                }
            }
        } , 1000);
    }

    @Override
    public void start() { }

    @Override
    public void stop() { }
}
