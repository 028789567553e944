/*
 * Builds a dialog that edits one Alert created from the two string params: a duration spinner, the
 * subclass's extra rows from addSettings, and a test button. Each change is passed to the alert at
 * once through its setters.
 */
package settings;

import android.app.Dialog;
import android.os.Bundle;

import java.util.Arrays;
import java.util.LinkedList;

import app.alerts.Alert;
import app.alerts.AlertType;
import app.alerts.AlertUtils;
import app.common.Action;
import app.common.Callback;
import app.core.EventType;
import dialog.AppDialogFragment;
import notifications.NotifyCommand;
import ru.jalvorio.svidu.R;

/**
 * One kind of one event's alert, params[0] the event and params[1] the kind: its duration and a
 * test. The kinds with more settings add them in addSettings.
 */
public class BasicSettings extends AppDialogFragment {

    protected Alert alert;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        String[] params = getArguments().getStringArray("params");
        alert = AlertUtils.create(AlertUtils.parseEventType(params[0]), AlertUtils.fromName(params[1]));
        // The spinner opens on the preset nearest the stored duration; picking index i stores
        // getPresetDuration(i).
        addSpinner(new LinkedList<>(Arrays.asList(AlertUtils.getUnitLabels())), AlertUtils.nearestPresetIndex(alert.getDuration()), new IntListener() {
            @Override
            public void onSelected(int index) {
                alert.setDuration(AlertUtils.getPresetDuration(index));
            }
        });
        // Subclass rows go between the duration spinner and the test button.
        addSettings();
        addButton(R.string.test, new Action() {
            @Override
            public void run() {
                // The test goes to the notification engine with the alert itself and the activity;
                // its callback does nothing.
                sendMessage("AlertSettings", EventType.TO_NOTIFY_ENGINE, NotifyCommand.TEST, true, alert.type, alert, getMyActivity(), new Callback() {
                    @Override
                    public void onComplete() {
                    }
                });
            }
        });
        // The title comes from the kind in params[1], not from the event.
        return createCloseDialogRes(AlertUtils.getTypeNameRes(AlertUtils.fromName(params[1])));
    }

    protected void addSettings() {
    }

    /**
     * A seek bar of 0 to 100 for one of the alert's values.
     */
    protected void addValue(int labelId, final app.alerts.PrefKey key, int defValue) {
        addTextRes(labelId);
        // The seek bar starts at the stored value, or at defValue, and writes each new value under
        // key.
        addSeekBar(alert.readInt(key, defValue), new IntListener() {
            @Override
            public void onSelected(int value) {
                alert.writeInt(key, value);
            }
        });
    }
}
