/*
 * Hands the alert's text to the listener's TtsEngine on start, and stops the speech on stop.
 */
package signals;

import app.alerts.Alert;
import app.alerts.AlertType;
import app.alerts.PrefKey;

/**
 * Speaks the alert's text through the engine's TtsEngine; volume, rate and pitch are 0 to 100,
 * 50 being normal.
 */
public class VoiceAlert extends Alert {

    public VoiceAlert(notifications.AlertType type, AlertType kind) {
        super(type, kind);
    }

    @Override
    public void start() {
        // Volume, rate and pitch each fall back to 50 when no value is stored.
        listener.getTtsEngine().speak(getText(), readInt(PrefKey.VOLUME, 50), readInt(PrefKey.RATE, 50), readInt(PrefKey.PITCH, 50));
    }

    @Override
    public void stop() {
        listener.getTtsEngine().stopSpeaking();
    }
}
