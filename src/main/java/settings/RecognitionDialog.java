/*
 * Recognition settings: the double recognition switch, the motion lock switch and the sensitivity
 * seek bar each save and post a barcode restart the moment they change, not on dismiss. A timer
 * refreshes the sensitivity label every 250 ms so it tracks the live motion level from
 * BarcodeScanner, and onDismiss cancels it.
 */
package settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.barcode.scanner.BarcodeScanner;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

import java.util.Timer;
import java.util.TimerTask;

public class RecognitionDialog extends AppDialogFragment {
    private LinearLayout motionLayout;
    /**
     * Sensitivity threshold in percent, 25 by default.
     */
    private volatile int motionValue;
    private TextView sensitivityLabel;
    private Timer timer;

    /**
     * A motionLevel of -1 means there is no reading, so only the threshold is shown. Otherwise the
     * reading becomes 100 - motionLevel/5, floored at 0: a level of 250 gives 50%, so with a
     * threshold of 25 the label says recognition because 25 < 50, and with a threshold of 60 it
     * says lock.
     */
    private void updateLabel() {
        String label = App.getString(R.string.sensitivity) + ": " + motionValue + "%";
        if (BarcodeScanner.motionLevel != -1) {
            int motionPercent = (int) ((int) 100 - (BarcodeScanner.motionLevel / 5));
            if (motionPercent <= 0) motionPercent = 0;
            label += "\r\n" + App.getString(R.string.current_value) + ": " + motionPercent + "% - " + App.getString(motionValue < motionPercent ? R.string.recognition : R.string.lock);
        }
        sensitivityLabel.setText(label);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        addSwitch(R.string.double_recognition,
                PrefStore.getBooleanOr(PrefKey.BARCODE_DOUBLE_RECOGNITION, true),
                new BoolListener() {
                    @Override
                    public void onToggled(boolean value) {
                        PrefStore.putBooleanNow(PrefKey.BARCODE_DOUBLE_RECOGNITION, value);
                        sendMessage("RecognitionDialog", EventType.ACTtoRND_RESTART_BARCODE);
                    }
                });

        boolean blockWhenMotion = PrefStore.getBooleanOr(PrefKey.BARCODE_BLOCK_MOTION, false);

        addSwitch(R.string.lock_recognition_in_motion, blockWhenMotion, new BoolListener() {
            @Override
            public void onToggled(boolean value) {
                PrefStore.putBooleanNow(PrefKey.BARCODE_BLOCK_MOTION, value);
                sendMessage("RecognitionDialog", EventType.ACTtoRND_RESTART_BARCODE);
                motionLayout.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });

        // motionLayout is visible only while the motion lock is on; the second switch's listener
        // flips it.
        motionLayout = addLayout();
        swapContainer(motionLayout);
        motionLayout.setVisibility(blockWhenMotion ? View.VISIBLE : View.GONE);

        motionValue = PrefStore.getInt(PrefKey.BARCODE_BLOCK_MOTION_VALUE, 25);
        addSeekBar(motionValue, new IntListener() {
            @Override
            public void onSelected(int value) {
                motionValue = value;
                updateLabel();
                PrefStore.putIntNow(PrefKey.BARCODE_BLOCK_MOTION_VALUE, value);
                sendMessage("RecognitionDialog", EventType.ACTtoRND_RESTART_BARCODE);
            }
        });
        sensitivityLabel = addText("");
        updateLabel();

        // The timer thread must not touch views, so each tick posts updateLabel to the UI thread
        // through the label.
        timer = new Timer("TIMER_RecognitionDialog");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sensitivityLabel.post(new Runnable() {
                    @Override
                    public void run() {
                        updateLabel();
                    }
                });
            }
        }, 250, 250);

        return createCloseDialogRes(R.string.recognition);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops the periodic posts once the dialog is gone.
        timer.cancel();
        super.onDismiss(dialog);
    }
}
