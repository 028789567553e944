/*
 * Camera zoom setting: the stored value 0..400 is shown as 100..500%, and on dismiss a changed
 * value is stored and a camera change event posted.
 */
package settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class ZoomDialog extends AppDialogFragment {
    private int zoomValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        zoomValue = PrefStore.getInt(PrefKey.BARCODE_ZOOM, 0);

        final TextView label = addText(App.getString(R.string.zoom) + ": "
                + (zoomValue + 100) + "%");
        SeekBar bar = addSeekBar(zoomValue, new IntListener() {
            @Override
            public void onSelected(int value) {
                zoomValue = value;
                label.setText(App.getString(R.string.zoom) + ": " + (zoomValue + 100) + "%");
            }
        });
        // Progress is reapplied after raising the max because a ProgressBar clamps progress to the
        // max in force when it is set, 100 by default; a stored 250 set earlier would read as 100.
        bar.setMax(400);
        bar.setProgress(zoomValue);

        return createCloseDialogRes(R.string.zoom);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Compared using default 0, matching the read in onCreateDialog, so an untouched bar posts
        // nothing.
        if (zoomValue != PrefStore.getInt(PrefKey.BARCODE_ZOOM, 0)) {
            PrefStore.putIntNow(PrefKey.BARCODE_ZOOM, zoomValue);
            sendMessage("ZoomDialog", EventType.ACTtoRND_CHANGE_CAMERA);
        }

        super.onDismiss(dialog);
    }
}
