/*
 * Edits recording settings. The switch stores its value at once and requests a network restart.
 * The dialog shows the record folder and its free space, and offers a disk-use limit field in
 * which 0 means no limit. The limit is saved on dismiss only when the text differs from the stored
 * number.
 */
package settings.dialogs;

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

public class RecordDialog extends AppDialogFragment {

    private LinearLayout contentLayout;
    private EditText useSpaceInput;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Used only to set the initial switch and layout state; the toggle writes the preference
        // directly.
        final boolean enabled = PrefStore.getBooleanOr(PrefKey.RECORD, false);
        addSwitch(R.string.enable, enabled, new BoolListener() {
            @Override
            public void onToggled(boolean toggle) {
                contentLayout.setVisibility(toggle ? View.VISIBLE : View.GONE);
                PrefStore.putBooleanNow(PrefKey.RECORD, toggle);
                sendMessage("RecordDialog", EventType.ACTtoSRV_RESTART_NET);
            }
        });
        contentLayout = addLayout();
        swapContainer(contentLayout);
        if(!enabled) contentLayout.setVisibility(View.GONE);
        addPlainLayout();
        addText(App.getString(R.string.save_folder) + ": " + Recorder.getRecordDir());
        addPlainLayout();
        // Free space is read once, when the dialog is built.
        addText(App.getString(R.string.available) + ": " + AppUtils.formatSize(new File(Recorder.getRecordDir()).getFreeSpace()));
        addPlainLayout();
        addText(App.getString(R.string.use_for_recording) + ":");
        useSpaceInput = addEditText("" + PrefStore.getInt(PrefKey.RECORD_USE_SPACE, 0));
        addSmallText(R.string.zero_no_limit);
        EditTextUtils.setupNumericInput(this, useSpaceInput);
        return createCloseDialogRes(R.string.video_record);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        String input = useSpaceInput.getText().toString();
        // Compares raw text with the stored number as a string; for example, stored 0 against the
        // text "00" counts as a change and stores 0 again, with a restart.
        if(!input.equals("" + PrefStore.getInt(PrefKey.RECORD_USE_SPACE, 0))) {
            int value = EditTextUtils.readIntOrDefault(useSpaceInput, 0);
            // A negative entry is stored as 10.
            PrefStore.putIntNow(PrefKey.RECORD_USE_SPACE, value < 0 ? 10 : value);
            sendMessage("RecordDialog", EventType.ACTtoSRV_RESTART_NET);
        }
        super.onDismiss(dialog);
    }
}
