/*
 * Shows a centered message from params[0], or empty text when params is null or empty, with one OK
 * button that has no action. Unlike InfoDialog, it never calls makeNonCancelable.
 */
package ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ru.jalvorio.svidu.R;

import dialog.AppDialogFragment;

public class MessageDialog extends AppDialogFragment {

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

		return createDialogRes(0, R.string.ok, null, 0, null);
	}
}
