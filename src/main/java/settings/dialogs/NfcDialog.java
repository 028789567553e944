/*
 * Holds a single NFC switch. Each toggle stores the value at once and re-runs
 * NfcReceiver.setForeground for the activity. Dismiss writes the last value again.
 */
package settings.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.common.PrefKey;
import app.common.PrefStore;
import app.receivers.NfcReceiver;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

public class NfcDialog extends AppDialogFragment {

    /**
     * Tracks the switch state for onDismiss.
     */
    private boolean enabled;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        enabled = PrefStore.getBoolean(PrefKey.NFC_ENABLE);
        addSwitch(R.string.enable, enabled, new BoolListener() {
            @Override
            public void onToggled(boolean toggle) {
                enabled = toggle;
                // setForeground reads the stored value, so it is stored first.
                PrefStore.putBooleanNow(PrefKey.NFC_ENABLE, enabled);
                NfcReceiver.setForeground(getMyActivity());
            }
        });
        return createCloseDialogRes(R.string.nfc);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Writes the initial value or the last toggled value, which matches what the toggle
        // already stored.
        PrefStore.putBooleanNow(PrefKey.NFC_ENABLE, enabled);
        super.onDismiss(dialog);
    }
}
