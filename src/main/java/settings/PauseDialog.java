/*
 * Two numeric fields for the pause between scans and the pause after a successful scan, prefilled
 * from preferences; on dismiss each changed value is stored and a barcode restart is posted.
 */
package settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import dialog.EditTextUtils;
import ru.jalvorio.svidu.R;

public class PauseDialog extends AppDialogFragment {
    private EditText pauseInput;
    private EditText successPauseInput;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        addTextRes(R.string.pause_between_scans);
        pauseInput = addEditText("" + PrefStore.getInt(PrefKey.BARCODE_PAUSE, 100));
        EditTextUtils.setupNumericInput(this, pauseInput);

        addTextRes(R.string.pause_after_successful_scan);
        successPauseInput = addEditText("" + PrefStore.getInt(PrefKey.BARCODE_SUCCESS_PAUSE, 500));
        EditTextUtils.setupNumericInput(this, successPauseInput);

        return createCloseDialogRes(R.string.pause);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Collects changes from both fields, so at most one restart message is sent even when both
        // change.
        boolean doRestart = false;

        // Defaults 100 and 500 must match those on create so unchanged fields count as equal.
        // An empty or bad field keeps the stored pause.
        int pause = EditTextUtils.readIntOrDefault(pauseInput, PrefStore.getInt(PrefKey.BARCODE_PAUSE, 100));
        if (PrefStore.getInt(PrefKey.BARCODE_PAUSE, 100) != pause) {
            PrefStore.putIntNow(PrefKey.BARCODE_PAUSE, pause);
            doRestart = true;
        }

        // Same flow for the success pause; a failed parse yields the stored value and so never
        // counts as a change.
        int successPause = EditTextUtils.readIntOrDefault(successPauseInput, PrefStore.getInt(PrefKey.BARCODE_SUCCESS_PAUSE, 500));
        if (PrefStore.getInt(PrefKey.BARCODE_SUCCESS_PAUSE, 500) != successPause) {
            PrefStore.putIntNow(PrefKey.BARCODE_SUCCESS_PAUSE, successPause);
            doRestart = true;
        }

        if (doRestart) {
            sendMessage("PauseDialog", EventType.ACTtoRND_RESTART_BARCODE);
        }

        super.onDismiss(dialog);
    }
}
