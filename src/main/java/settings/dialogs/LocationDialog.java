/*
 * Edits the location settings: an enable switch that defaults to true and hides the interval field
 * when off, and a numeric sending interval that defaults to 5. Dismissing always writes both
 * values, then restarts the location receiver if one exists.
 */
package settings.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.common.PrefKey;
import app.common.PrefStore;
import app.receivers.LocationReceiver;
import dialog.AppDialogFragment;
import dialog.EditTextUtils;
import ru.jalvorio.svidu.R;

public class LocationDialog extends AppDialogFragment {

    private boolean enabled;
    private EditText intervalInput;
    private LinearLayout contentLayout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Falls back to true when the preference has never been stored.
        enabled = PrefStore.getBooleanOr(PrefKey.LOCATION_ENABLE, true);
        addSwitch(R.string.enable, enabled, new BoolListener() {
            @Override
            public void onToggled(boolean toggle) {
                enabled = toggle;
                contentLayout.setVisibility(toggle ? View.VISIBLE : View.GONE);
            }
        });
        contentLayout = addLayout();
        swapContainer(contentLayout);
        if(!enabled) contentLayout.setVisibility(View.GONE);
        addPlainLayout();
        addTextRes(R.string.sending_interval);
        intervalInput = addEditText("" + PrefStore.getInt(PrefKey.LOCATION_INTERVAL, 5));
        EditTextUtils.setupNumericInput(this, intervalInput);
        return createCloseDialogRes(R.string.location_gps);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        PrefStore.putBooleanNow(PrefKey.LOCATION_ENABLE, enabled);
        // readIntOrDefault falls back to 0 here, while the field is prefilled with the stored
        // value or 5.
        PrefStore.putIntNow(PrefKey.LOCATION_INTERVAL, EditTextUtils.readIntOrDefault(intervalInput, 0));
        super.onDismiss(dialog);
        // The preferences are written before the receiver is restarted; nothing is started when no
        // instance exists.
        LocationReceiver receiver = LocationReceiver.getInstance();
        if(receiver != null) receiver.start();
    }
}
