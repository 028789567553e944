/*
 * Settings dialog for delayed recording. It has a DELAYED_RECORDING switch, the current free space
 * of the recording directory and a numeric limit for the space to use. The switch is saved at once
 * and asks the service to restart networking. The limit is written only on dismiss, and only when
 * its text differs from the stored value. The section below the switch is hidden while the feature
 * is off.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

import app.common.AppUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import recording.Recorder;
import dialog.AppDialogFragment;
import dialog.EditTextUtils;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class DelayedRecordingDialog extends AppDialogFragment {

	private EditText spaceInput;
	private boolean delayedEnabled;
	private LinearLayout optionsContainer;

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		delayedEnabled = PrefStore.getBooleanOr(PrefKey.DELAYED_RECORDING, false);
		addSwitch(R.string.enable, delayedEnabled, new AppDialogFragment.BoolListener() {
			@Override
			public void onToggled(boolean enabled) {
				delayedEnabled = enabled;
				// optionsContainer is assigned right after this listener is built, before the user
				// can toggle it.
				optionsContainer.setVisibility(delayedEnabled ? View.VISIBLE : View.GONE);
				PrefStore.putBooleanNow(PrefKey.DELAYED_RECORDING, enabled);
				DelayedRecordingDialog.this.sendMessage("DelayedRecordingDialog", EventType.ACTtoSRV_RESTART_NET);
			}
		});

		optionsContainer = addLayout();
		// Later add calls place views into this container, so everything below the switch belongs
		// to the hideable section.
		swapContainer(optionsContainer);
		if (!delayedEnabled) {
			optionsContainer.setVisibility(View.GONE);
		}

		addPlainLayout();
		// Free space is read once while building the dialog and is not refreshed.
		addText(App.getString(R.string.available) + ": " + AppUtils.formatSize((new File(Recorder.getRecordDir())).getFreeSpace()));

		addPlainLayout();
		addText(App.getString(R.string.use_for_recording) + ":");
		spaceInput = addEditText("" + PrefStore.getInt(PrefKey.DELAYED_RECORDING_USE_SPACE, 0));
		addSmallText(R.string.zero_no_limit);

		EditTextUtils.setupNumericInput(this, spaceInput);

		return this.createCloseDialogRes(R.string.delayed_recording);
	}

	public void onDismiss(DialogInterface dialog) {
		String newString = spaceInput.getText().toString();

		// Compares text, not numbers, so entering "05" against a stored 5 counts as a change and
		// rewrites 5.
		if (!newString.equals("" + PrefStore.getInt(PrefKey.DELAYED_RECORDING_USE_SPACE, 0))) {
			int newSpace = EditTextUtils.readInt(spaceInput);
			// Negative input is stored as 10; zero is kept as entered.
			if (newSpace < 0) newSpace = 10;
			PrefStore.putIntNow(PrefKey.DELAYED_RECORDING_USE_SPACE, newSpace);
			this.sendMessage("DelayedRecordingDialog", EventType.ACTtoSRV_RESTART_NET);
		}

		super.onDismiss(dialog);
	}

}
