/*
 * Lists every notifications.AlertType event as a row; clicking one clears the content and rebuilds
 * it through addKinds. Two different AlertType types are in play: the event type, written fully
 * qualified, and the imported app.alerts.AlertType for the kind of alert. Every switch writes
 * through AlertUtils at once. Each kind row opens that kind's activity with the event and kind
 * names as parameters.
 */
package app.preferences;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.alerts.AlertType;
import app.alerts.AlertUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

/**
 * The events; a click on one shows, in place, the kinds of its alert, each with its switch and its
 * settings.
 */
public class NotificationsDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        for (final notifications.AlertType event : notifications.AlertType.values())
            addMenuItem(getString(AlertUtils.getEventMessageRes(event)), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearContent();
                    addKinds(event);
                }
            });
        return createCloseDialogRes(R.string.notifications);
    }

    private void addKinds(final notifications.AlertType event) {
        addText(getString(AlertUtils.getEventMessageRes(event)));
        if (event == notifications.AlertType.LOW_BATTERY) {
            // The battery level, in percent, at and below which the alert is raised.
            final TextView level = addText(getString(R.string.low_battery_level) + ": " + PrefStore.getInt(PrefKey.NOTIF_BATTERY_LEVEL, 25) + "%");
            // Both the label and the seek bar fall back to 25 when no level is stored. Each move
            // saves at once and rewrites the label, so 30 shows as "…: 30%".
            addSeekBar(PrefStore.getInt(PrefKey.NOTIF_BATTERY_LEVEL, 25), new IntListener() {
                @Override
                public void onSelected(int value) {
                    PrefStore.putIntNow(PrefKey.NOTIF_BATTERY_LEVEL, value);
                    level.setText(getString(R.string.low_battery_level) + ": " + value + "%");
                }
            });
        }
        for (final AlertType kind : AlertType.values()) {
            // The vibration kind is hidden only when HAS_VIBRATOR is stored as false; an unknown
            // value means it is shown.
            if (kind == AlertType.VIBRO && !PrefStore.getBooleanOr(PrefKey.HAS_VIBRATOR, true))
                continue;
            // The TEXT kind gets no on/off switch, only its settings row below.
            if (kind != AlertType.TEXT)
                addSwitch(AlertUtils.getTypeNameRes(kind), AlertUtils.isEnabled(event, kind), new BoolListener() {
                    @Override
                    public void onToggled(boolean toggle) {
                        AlertUtils.saveEnabled(event, kind, toggle);
                    }
                });
            addMenuItemFromRes(AlertUtils.getTypeNameRes(kind), AlertUtils.getActivityClass(kind), event.name(), kind.name());
        }
    }
}
