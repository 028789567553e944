/*
 * Adds three seek bars for the speech, volume, rate and pitch, each starting at 50 when nothing is
 * stored.
 */
package settings;

import app.alerts.PrefKey;
import ru.jalvorio.svidu.R;

/**
 * Volume, rate and pitch of the speech, 50 being normal.
 */
public class VoiceSettings extends BasicSettings {

    @Override
    protected void addSettings() {
        addValue(R.string.volume, PrefKey.VOLUME, 50);
        addValue(R.string.speech_rate, PrefKey.RATE, 50);
        addValue(R.string.pitch, PrefKey.PITCH, 50);
    }
}
