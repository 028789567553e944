/*
 * Recognition zone setting: a seek bar edits a local percentage and its label, and the value is
 * written and a barcode restart posted only when the dialog is dismissed.
 */
package settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class AreaDialog extends AppDialogFragment {
    /**
     * Displayed zone in percent, 5..100, kept between the seek bar and dismissal.
     */
    private int areaPercent;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // The stored value is the zone less 5%, as the pinch and CameraOptions take it.
        areaPercent = PrefStore.getInt(PrefKey.BARCODE_AREA, 60) + 5;

        final TextView label = addText(App.getString(R.string.recognition_zone) + ": " + areaPercent + "%");
        // Progress 0..95 maps to 5..100%, so the stored default 60 starts the bar at 60.
        addSeekBar(areaPercent - 5, new IntListener() {
            @Override
            public void onSelected(int value) {
                areaPercent = 5 + value;
                label.setText(App.getString(R.string.recognition_zone) + ": " + areaPercent + "%");
            }
        }).setMax(95);

        return createCloseDialogRes(R.string.area);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Compares against the stored value, so dismissing without a change neither writes nor
        // restarts; the event is the same restart that a pinch in BarcodeOverlay posts.
        if (areaPercent - 5 != PrefStore.getInt(PrefKey.BARCODE_AREA, 60)) {
            PrefStore.putIntNow(PrefKey.BARCODE_AREA, areaPercent - 5);
            sendMessage("AreaDialog", EventType.ACTtoRND_RESTART_BARCODE);
        }

        super.onDismiss(dialog);
    }
}
