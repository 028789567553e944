/*
 * Edits the encoder key-frame interval as a number with a default of 2000, and saves it only when
 * the dialog is dismissed.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import dialog.EditTextUtils;
import observer.DialogObserver;
import ru.jalvorio.svidu.R;

public class KeyFrameDialog extends AppDialogFragment {
    
    private EditText keyFrameInput;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        
        addTextRes(R.string.key_frame_interval);
        keyFrameInput = addEditText(PrefStore.getInt(PrefKey.ENCODER_KEY_FRAME, 2000) + "");
        EditTextUtils.setupNumericInput(this, keyFrameInput);
        
        return (createCloseDialogRes(R.string.key_frame));
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        String s = keyFrameInput.getText().toString();
        
        // Compares text with the stored value converted to text, so the store, encoder restart and
        // observer notification happen only on a change.
        if (!s.equals(PrefStore.getInt(PrefKey.ENCODER_KEY_FRAME, 2000) + "")) {
            int i = EditTextUtils.readIntOrDefault(keyFrameInput, 0);
            // Zero, negative or unreadable input (read as 0) is stored as 1; for example, "-5"
            // saves 1.
            PrefStore.putIntNow(PrefKey.ENCODER_KEY_FRAME, i <= 0 ? 1 : i);
            sendMessage("KeyIntervalDialog", EventType.ACTtoRND_RESTART_ENCODER);
            DialogObserver.notifyDismissed(this);
        }
        
        super.onDismiss(dialog);
    }
    
}
