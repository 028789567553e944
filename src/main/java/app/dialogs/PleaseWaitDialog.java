/*
 * Shows a non-cancelable "please wait" message while a connection is attempted. The base dialog is
 * built with zero text ids and null actions, and a separately added cancel button dismisses it and
 * sends a disconnect event.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import common.ClickAction;
import app.core.EventType;
import dialog.AppDialogFragment;

public class PleaseWaitDialog extends AppDialogFragment  {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        addPlainLayout();
        TextView tw = addText(App.getString(R.string.please_wait));
        tw.setGravity(Gravity.CENTER);
        tw.setTextSize(16);
        addPlainLayout();
        makeNonCancelable();
        AlertDialog base = createDialogRes(0, 0, null, 0, null);
        addButton(R.string.cancel, new ClickAction() {
            @Override
            public void onClick() {
                // Dismisses the dialog first, then sends the disconnect event under the
                // "PleaseWaitDialog" tag.
                dismiss();
                sendMessage("PleaseWaitDialog", EventType.ACTtoSRV_DISCONNECT);
            }
        }).setTextSize(14);
        return base;
    }
}
