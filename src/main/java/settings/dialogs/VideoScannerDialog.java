/*
 * Shows a menu that opens the video scanner's recognition, types, area, zoom, focus and pause
 * sub-dialogs.
 */
package settings.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;
import settings.AreaDialog;
import settings.FocusDialog;
import settings.PauseDialog;
import settings.RecognitionDialog;
import settings.TypesDialog;
import settings.ZoomDialog;

public class VideoScannerDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Each entry pairs a label with the dialog class to open, and entries appear in call
        // order.
        addMenuItemFromRes(R.string.recognition, RecognitionDialog.class);
        addMenuItemFromRes(R.string.types, TypesDialog.class);
        addMenuItemFromRes(R.string.area, AreaDialog.class);
        addMenuItemFromRes(R.string.zoom, ZoomDialog.class);
        addMenuItemFromRes(R.string.focus, FocusDialog.class);
        addMenuItemFromRes(R.string.pause, PauseDialog.class);
        return createCloseDialogRes(R.string.video_scanner);
    }
}
