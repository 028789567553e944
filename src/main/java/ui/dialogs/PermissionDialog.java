/*
 * Asks the user to grant the permissions named in params, in a non-cancelable dialog without a
 * title. Allow closes all dialogs and then requests the permissions on the UI thread; Exit
 * finishes the activity.
 */
package ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import ru.jalvorio.svidu.R;

import common.Action;
import dialog.AppDialogFragment;

public class PermissionDialog extends AppDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		super.onCreateDialog(savedInstanceState);

		addPlainLayout();

		final String[] permissions = getArguments().getStringArray("params");

		TextView tv = addTextRes(R.string.please_allow);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv.setTextSize(20);
		addPlainLayout();

		makeNonCancelable();

		Dialog dlg = createDialogRes(0, R.string.allow, new Action() {
			@Override
			public void execute() {
				// Dialogs are dismissed before the system permission prompt is requested.
				dismissAll(getMyActivity());
				getMyActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Request code 0 identifies this request in the activity's
						// onRequestPermissionsResult.
						ActivityCompat.requestPermissions(getMyActivity(), permissions, 0);
					}
				});
			}
		}, R.string.exit, new Action() {
			@Override
			public void execute() {
				getMyActivity().finish();
			}
		});

		dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dlg;
	}
}
