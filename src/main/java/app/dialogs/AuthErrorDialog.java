/*
 * Shows a non-cancelable dialog, titled with the auth error text, whose centred message is the
 * first string of the "params" argument array. One button opens AuthorizationDialog so the user
 * can enter other credentials, and the other notifies the engine under the tag "AuthErrorDialog".
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ru.jalvorio.svidu.R;
import common.ClickAction;
import dialog.AppDialogFragment;

public class AuthErrorDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        addPlainLayout();
        Bundle args = getArguments();
        // Requires an arguments bundle holding a "params" array with at least one element, because
        // params[0] is read without a check.
        String params[] = args.getStringArray("params");
        TextView tw = addText(params[0]);
        tw.setGravity(Gravity.CENTER);
        tw.setTextSize(16);
        addPlainLayout();
        makeNonCancelable();
        return createDialogRes(R.string.auth_error, R.string.change_data, new ClickAction() {
            @Override
            public void onClick() {
                showOnce(getMyActivity(), new AuthorizationDialog());
            }
        }, R.string.exit, new ClickAction() {
            @Override
            public void onClick() {
                notifyEngine("AuthErrorDialog");
            }
        });
    }
}
