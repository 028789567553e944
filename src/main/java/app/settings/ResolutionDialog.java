/*
 * Shows a wait text, or a connect-camera prompt when no camera index is stored (CAMERA -1), then
 * loads resolution entries and lists them in a radio group. Picking an entry parses the WxH text
 * before its first space into the encoder width and height, then requests a network restart.
 * DialogObserver is notified on dismissal.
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

public class ResolutionDialog extends AppDialogFragment {
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        
        addPlainLayout();
        TextView txt = addTextRes(PrefStore.getInt(PrefKey.CAMERA, -1) == -1 ? R.string.connect_camera : R.string.please_wait);
        addPlainLayout();
        txt.setGravity(Gravity.CENTER);
        
        CaptureOptions.loadResolutions(getMyActivity(), this, new CaptureOptions.EncoderCallback() {
            @Override
            public void onEncodersLoaded(final LinkedList<String> encoders, int selected) {
                clearContent();
                addRadioGroup(encoders, selected, new IntListener() {
                    @Override
                    public void onSelected(int pos) {
                        String sz = encoders.get(pos);
                        // Only the text before the first space is kept; for example, "1280x720
                        // extra" becomes "1280x720", storing width 1280 and height 720.
                        sz = sz.substring(0, sz.indexOf(" "));
                        int i = sz.indexOf("x");
                        // Without an "x", no size is stored, but the network restart is still
                        // requested.
                        if (i != -1) {
                            PrefStore.putIntNow(PrefKey.ENCODER_WIDTH, Integer.parseInt(sz.substring(0, i)));
                            PrefStore.putIntNow(PrefKey.ENCODER_HEIGHT, Integer.parseInt(sz.substring(i + 1)));
                        }
                        sendMessage("ResolutionDialog", EventType.ACTtoSRV_RESTART_NET);
                    }
                });
            }
        });
        
        return (createCloseDialogRes(R.string.resolutions));
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        DialogObserver.notifyDismissed(this);
        super.onDismiss(dialog);
    }
    
}
