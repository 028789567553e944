/*
 * Plays a tone through a ToneGenerator that is created on each start and released on stop, with
 * volume and tone id read through readInt.
 */
package signals;

import android.media.AudioManager;
import android.media.ToneGenerator;

import app.alerts.Alert;
import app.alerts.AlertType;
import app.alerts.PrefKey;

/**
 * Plays the stored tone id (ToneGenerator.TONE_*) at the stored volume, 0 to 100, for the alert's
 * duration.
 */
public class ToneAlert extends Alert {

    private ToneGenerator generator;

    public ToneAlert(notifications.AlertType type, AlertType kind) {
        super(type, kind);
    }

    @Override
    public void start() {
        // With nothing stored, the volume is 100 and the tone is TONE_PROP_BEEP.
        generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, readInt(PrefKey.VOLUME, 100));
        generator.startTone(readInt(PrefKey.TONEID, ToneGenerator.TONE_PROP_BEEP), getDuration());
    }

    @Override
    public void stop() {
        // The null check lets stop run before any start, or twice, without touching a released
        // generator.
        if (generator != null) {
            generator.stopTone();
            generator.release();
            generator = null;
        }
    }
}
