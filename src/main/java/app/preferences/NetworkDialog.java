/*
 * Builds a menu of connection sub-dialogs. When the flag is "true" it also adds the stream rows
 * and three numeric fields for the timing preferences. The fields are kept in intervalFields and
 * read back in onDismiss, so typed values are saved only when the dialog closes, not while they
 * are edited.
 */
package app.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import app.common.PrefKey;
import app.common.PrefStore;

import app.dialog.DelayedRecordingDialog;
import app.dialog.MobileDataDialog;
import app.dialog.StatisticsDialog;
import app.dialog.StreamDialog;
import app.dialog.TlsConnectionDialog;
import dialog.AppDialogFragment;
import dialog.EditTextUtils;
import ru.jalvorio.svidu.R;

/**
 * The connection's settings; the stream's own come only with params[0] "true", as in
 * SettingsDialog.
 */
public class NetworkDialog extends AppDialogFragment {

    /**
     * Parallel arrays: index i pairs a preference key with its fallback and its label, so index 0
     * is PING_INTERVAL, 3000 and R.string.ping_interval. All three must keep the same length and
     * order.
     */
    private final PrefKey[] intervalKeys = {PrefKey.PING_INTERVAL, PrefKey.WAIT_PONG_BEFORE_DISCONNECT, PrefKey.SEND_STATE_INTERVAL};
    private final int[] intervalDefaults = {3000, 10000, 180000};
    private final int[] intervalLabels = {R.string.ping_interval, R.string.pong_wait, R.string.state_interval};
    /**
     * Stays null when the flag is not "true", and onDismiss then skips saving.
     */
    private EditText[] intervalFields;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        boolean acs = getArguments().getStringArray("params")[0].equals("true");
        addMenuItemFromRes(R.string.mobile_internet, MobileDataDialog.class);
        addMenuItemFromRes(R.string.tls_connection, TlsConnectionDialog.class);
        if (acs) {
            addMenuItemFromRes(R.string.media_stream, StreamDialog.class);
            addMenuItemFromRes(R.string.delayed_recording, DelayedRecordingDialog.class);
            addMenuItemFromRes(R.string.video_transmission_statistics, StatisticsDialog.class);
            // The control connection's timings, in milliseconds.
            intervalFields = new EditText[intervalKeys.length];
            for (int i = 0; i < intervalKeys.length; i++) {
                addTextRes(intervalLabels[i]);
                // Each field starts with the stored value, or with the default when none is
                // stored.
                intervalFields[i] = addEditText("" + PrefStore.getInt(intervalKeys[i], intervalDefaults[i]));
                EditTextUtils.setupNumericInput(this, intervalFields[i]);
            }
        }
        return createCloseDialogRes(R.string.network);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // An empty or bad field keeps the stored value.
        if (intervalFields != null)
            for (int i = 0; i < intervalKeys.length; i++)
                PrefStore.putIntNow(intervalKeys[i], EditTextUtils.readIntOrDefault(intervalFields[i], PrefStore.getInt(intervalKeys[i], intervalDefaults[i])));
        super.onDismiss(dialog);
    }
}
