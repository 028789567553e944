/*
 * Shows a non-cancelable connection-error dialog with params[0] as the centred message. Try again
 * shows PleaseWaitDialog and resends the connect event with params[1] as its payload, while the
 * other button opens ServerHostnameDialog to change the address.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ru.jalvorio.svidu.R;
import common.ClickAction;
import app.core.EventType;
import dialog.AppDialogFragment;

public class ErrorConnectionDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        addPlainLayout();
        Bundle args = getArguments();
        // Declared final so the retry listener can read params[1]. The array needs at least two
        // elements, and the second one is sent unchanged on every retry.
        final String params[] = args.getStringArray("params");
        TextView tw = addText(params[0]);
        tw.setGravity(Gravity.CENTER);
        tw.setTextSize(16);
        addPlainLayout();
        makeNonCancelable();
        return createDialogRes(R.string.connection_error, R.string.try_again, new ClickAction() {
            @Override
            public void onClick() {
                showOnce(getMyActivity(), new PleaseWaitDialog());
                sendMessage("ErrorConnectionDialog", EventType.ACTtoSRV_START_CONNECT, params[1]);
            }
        }, R.string.server_address, new ClickAction() {
            @Override
            public void onClick() {
                showOnce(getMyActivity(), new ServerHostnameDialog());
            }
        });
    }
}
