/*
 * Shows a centered message from params[0], or empty text when params is null or empty, in a
 * non-cancelable dialog. createDialogRes receives only zero ids and no actions, so this code gives
 * the user no button.
 */
package ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import dialog.AppDialogFragment;

public class InfoDialog extends AppDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		super.onCreateDialog(savedInstanceState);

		addPlainLayout();
		String[] params = getArguments().getStringArray("params");
		String message = "";

		if (params != null && params.length > 0) {
			message = params[0];
		}

		TextView tv = addText(message);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv.setTextSize(16);
		addPlainLayout();

		makeNonCancelable();

		return createDialogRes(0, 0, null, 0, null);
	}
}
