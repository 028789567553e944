/*
 * Builds a menu whose rows each open another settings dialog. Language, video scanner, GPS
 * location and NFC always appear, in that order, and the last two rows depend on the flag.
 */
package app.preferences;

import android.app.Dialog;
import android.os.Bundle;

import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;
import settings.dialogs.FacesPixelationDialog;
import settings.dialogs.LocaleDialog;
import settings.dialogs.LocationDialog;
import settings.dialogs.NfcDialog;
import settings.dialogs.RecordDialog;
import settings.dialogs.VideoScannerDialog;

/**
 * The other settings; recording and face pixelation come only with params[0] "true", as in
 * SettingsDialog.
 */
public class MiscDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Needs a non-empty "params" array; only the exact, case-sensitive "true" adds the two
        // extra rows.
        boolean acs = getArguments().getStringArray("params")[0].equals("true");
        addMenuItemFromRes(R.string.language, LocaleDialog.class);
        addMenuItemFromRes(R.string.video_scanner, VideoScannerDialog.class);
        addMenuItemFromRes(R.string.location_gps, LocationDialog.class);
        addMenuItemFromRes(R.string.nfc, NfcDialog.class);
        if (acs) {
            addMenuItemFromRes(R.string.video_record, RecordDialog.class);
            addMenuItemFromRes(R.string.faces_pixelation, FacesPixelationDialog.class);
        }
        return createCloseDialogRes(R.string.misc);
    }
}
