/*
 * Adds a font-size seek bar, defaulting to 22, to the text alert's settings.
 */
package settings;

import app.alerts.PrefKey;
import ru.jalvorio.svidu.R;

public class TextSettings extends BasicSettings {

    @Override
    protected void addSettings() {
        addValue(R.string.text, PrefKey.FONT_SIZE, 22);
    }
}
