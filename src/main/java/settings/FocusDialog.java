/*
 * Single checkbox for the autofocus area option, saved on dismiss; a change posts a camera change
 * event rather than a barcode restart.
 */
package settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

public class FocusDialog extends AppDialogFragment {
    private CheckBox autofocusCheck;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        autofocusCheck = addCheckBox(R.string.enable_autofocus_area,
                PrefStore.getBooleanOr(PrefKey.BARCODE_AUTOFOCUS_AREA, true));

        return createCloseDialogRes(R.string.focus);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The default true must match the one used when creating the box, or an untouched checkbox
        // would look changed.
        if (autofocusCheck.isChecked() != PrefStore.getBooleanOr(PrefKey.BARCODE_AUTOFOCUS_AREA, true)) {
            PrefStore.putBooleanNow(PrefKey.BARCODE_AUTOFOCUS_AREA, autofocusCheck.isChecked());
            sendMessage("FocusDialog", EventType.ACTtoRND_CHANGE_CAMERA);
        }

        super.onDismiss(dialog);
    }
}
