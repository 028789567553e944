/*
 * Shows an optional message from params[0], a prompt and an empty comment field. Send passes the
 * typed comment to FileLogger.report on a new thread.
 */
package ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import ru.jalvorio.svidu.R;

import common.Action;
import app.debug.FileLogger;
import dialog.AppDialogFragment;

public class ErrorReportDialog extends AppDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		super.onCreateDialog(savedInstanceState);

		final String[] params = getArguments().getStringArray("params");

		// params must not be null. With no message a cancel button is offered; with a message, the
		// second button id is 0.
		if (params.length > 0) {
			TextView tv = addText(params[0]);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setTextSize(16);
			addPlainLayout();
		}

		addTextRes(R.string.please_info);
		final EditText et = addEditText("");
		et.clearFocus();

		return createDialogRes(R.string.program_error, R.string.send_to_dev,
				new Action() {
					@Override
					public void execute() {
						// The text is read before the thread starts, so the thread sees only the
						// captured string.
						final String comment = et.getText().toString();
						new Thread(new Runnable() {
							@Override
							public void run() {
								FileLogger.report("COMMENT", comment, null);
							}
						}).start();
					}
				}, params.length == 0 ? R.string.cancel : 0, null);
	}

}
