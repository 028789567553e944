/*
 * Builds a non-cancelable yes/no confirmation whose message is a string resource id passed as text
 * in params[0], shown with a trailing question mark. Yes chooses its action by that same id: a
 * disconnect or unbinding event to the server, or an engine notification for ending work. It then
 * closes all dialogs, and any other id only closes them. No carries no action.
 */
package ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

import common.Action;
import app.core.EventType;
import dialog.AppDialogFragment;

public class ConfirmDialog extends AppDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		super.onCreateDialog(savedInstanceState);

		addPlainLayout();

		String[] params = getArguments().getStringArray("params");
		// params[0] must be a decimal resource id, because parseInt throws on anything else.
		int messageRes = Integer.parseInt(params[0]);

		TextView tv = addText(App.getString(messageRes) + "?");
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv.setTextSize(20);
		addPlainLayout();

		makeNonCancelable();

		return createDialogRes(
				0,
				R.string.yes,
				new Action() {
					@Override
					public void execute() {
						switch (messageRes) {
						case R.string.disconnect_server:
							ConfirmDialog.this.sendMessage(
									"ConfirmDialog",
									EventType.ACTtoSRV_DISCONNECT);
							break;
						case R.string.end_work:
							ConfirmDialog.this.notifyEngine("ConfirmDialog");
							break;
						case R.string.scanner_deattach:
							ConfirmDialog.this.sendMessage(
									"ConfirmDialog",
									EventType.ACTtoSRV_UNBINDING);
							break;
						default:
							break;
						}
						dismissAll(getMyActivity());
					}
				},
				R.string.no,
				null);
	}
}
