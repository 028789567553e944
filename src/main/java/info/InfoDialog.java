/*
 * Builds the info menu from the string array stored under "params": a scanner line when a scanner
 * is named, then settings, about and the confirmation items, all in a dialog titled info.
 */
package info;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import app.ui.dialogs.AboutDialog;
import app.ui.dialogs.SettingsDialog;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;
import ui.dialogs.ConfirmDialog;

/**
 * The main menu. Its params are the state's QR code (as text), scanner name, admin flag
 * ("true"/"false"), buttons config and event presence.
 */
public class InfoDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        String[] params = getArguments().getStringArray("params");
        final String scannerName = params[1];
        if (scannerName != null)
            addText(getString(R.string.scanner) + ": " + scannerName);
        // The admin flag in params[2] is passed on to SettingsDialog.
        addMenuItemFromRes(R.string.settings, SettingsDialog.class, params[2]);
        addMenuItemFromRes(R.string.about, AboutDialog.class);
        addConfirmItem(R.string.disconnect_server);
        // Detaching is offered only when a scanner is named, matching the scanner line above.
        if (scannerName != null)
            addConfirmItem(R.string.scanner_deattach);
        addConfirmItem(R.string.end_work);
        return createCloseDialogRes(R.string.info);
    }

    private void addConfirmItem(final int questionId) {
        addMenuItem(getString(questionId), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question's resource id, turned into text, serves as this dialog's tag for
                // showOnce.
                AppDialogFragment.showOnce(getMyActivity(), new ConfirmDialog(), "" + questionId);
            }
        });
    }
}
