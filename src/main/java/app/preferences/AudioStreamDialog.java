/*
 * Shows one switch bound to AUDIO_ENABLED, which counts as on when nothing is stored. Each toggle
 * saves the value at once and then asks for the network restart.
 */
package app.preferences;

import android.app.Dialog;
import android.os.Bundle;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

/**
 * Sound in the stream on or off; a change restarts the stream.
 */
public class AudioStreamDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        addSwitch(R.string.enable, PrefStore.getBooleanOr(PrefKey.AUDIO_ENABLED, true), new BoolListener() {
            @Override
            public void onToggled(boolean toggle) {
                // Stored first, so the new value is already in place when the restart message goes
                // out.
                PrefStore.putBooleanNow(PrefKey.AUDIO_ENABLED, toggle);
                sendMessage("AudioStreamDialog", EventType.ACTtoSRV_RESTART_NET);
            }
        });
        return createCloseDialogRes(R.string.audio_stream);
    }
}
