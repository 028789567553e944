/*
 * Adds two seek bars: the tone id, defaulting to ToneGenerator.TONE_PROP_BEEP, and the volume,
 * defaulting to 100.
 */
package settings;

import android.media.ToneGenerator;

import app.alerts.PrefKey;
import ru.jalvorio.svidu.R;

/**
 * The tone's ToneGenerator id, 0 to 99, and its volume.
 */
public class ToneSettings extends BasicSettings {

    @Override
    protected void addSettings() {
        addValue(R.string.tone, PrefKey.TONEID, ToneGenerator.TONE_PROP_BEEP);
        addValue(R.string.volume, PrefKey.VOLUME, 100);
    }
}
