package app.preferences;

import android.app.Dialog;
import android.os.Bundle;

import app.dialog.DelayedRecordingDialog;
import app.dialog.MobileDataDialog;
import app.dialog.StatisticsDialog;
import app.dialog.StreamDialog;
import app.dialog.TlsConnectionDialog;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

/**
 * The connection's settings; the stream's own come only with params[0] "true", as in
 * SettingsDialog.
 */
public class NetworkDialog extends AppDialogFragment {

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
        }
        return createCloseDialogRes(R.string.network);
    }
}
