/*
 * Shows a wait text, then asks CaptureOptions for frame-rate labels with their numeric rates and
 * lists the labels in a radio group. Picking a position stores the matching number, not the label,
 * and requests a network restart. Dismissal notifies DialogObserver before the base handling runs.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.LinkedList;

import app.camera.options.CaptureOptions;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import observer.DialogObserver;
import ru.jalvorio.svidu.R;

public class FrameRateDialog extends AppDialogFragment {
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        
        addPlainLayout();
        TextView txt = addTextRes(R.string.please_wait);
        addPlainLayout();
        txt.setGravity(Gravity.CENTER);
        
        CaptureOptions.loadFrameRates(getMyActivity(), this, new CaptureOptions.FrameRateCallback() {
            @Override
            public void onFrameRatesLoaded(LinkedList<String> rateNames, final LinkedList<Integer> rates, int selectedRate) {
                clearContent();
                addRadioGroup(rateNames, selectedRate, new IntListener() {
                    @Override
                    public void onSelected(int index) {
                        // rateNames and rates are parallel lists, so position 1 stores
                        // rates.get(1) as the encoder frame rate.
                        PrefStore.putIntNow(PrefKey.ENCODER_FRAMERATE, rates.get(index));
                        sendMessage("FrameRateDialog", EventType.ACTtoSRV_RESTART_NET);
                    }
                });
            }
        });
        
        return (createCloseDialogRes(R.string.frame_rate));
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        DialogObserver.notifyDismissed(this);
        super.onDismiss(dialog);
    }
    
}
