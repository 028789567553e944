/*
 * Lets the user toggle JPEG encoding and pick a video encoder by name. onCreateDialog shows a wait
 * text, prepares the item listener, and then loads the encoders asynchronously. The loader
 * callback stores the names and the current index in fields, and showEncoderOptions builds the
 * switch and radio group from them. Picking an encoder tests it on a background thread while an
 * info dialog is shown; only a passing test stores the name and requests an encoder restart.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.LinkedList;

import app.camera.options.CaptureOptions;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import app.encoder.VideoEncoderTools;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import ui.dialogs.InfoDialog;
import ui.dialogs.MessageDialog;

public class EncoderDialog extends AppDialogFragment {
    
    /**
     * Set by the loader callback; the listener looks names up by position, and the radio group
     * that calls it exists only after this is filled.
     */
    private LinkedList<String> encoderNames;
    /**
     * Position shown on each rebuild; it changes only after a successful test, so the rebuild
     * after a failure shows the earlier choice again.
     */
    private int selectedEncoder;
    private IntListener itemListener;
    
    private void showEncoderOptions() {
        clearContent();
        
        addSwitch(R.string.jpeg_encoding, PrefStore.getBoolean(PrefKey.ENCODER_JPEG_ENABLE), new BoolListener() {
            @Override
            public void onToggled(boolean isToggled) {
                // Flips the stored flag, then asks for a network restart so the change takes
                // effect.
                PrefStore.putBooleanNow(PrefKey.ENCODER_JPEG_ENABLE, !PrefStore.getBoolean(PrefKey.ENCODER_JPEG_ENABLE));
                sendMessage("EncoderDialog", EventType.ACTtoSRV_RESTART_NET);
            }
        });
        
        addPlainLayout();
        addRadioGroup(encoderNames, selectedEncoder, itemListener);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        
        addPlainLayout();
        TextView txt = addTextRes(R.string.please_wait);
        txt.setGravity(Gravity.CENTER);
        
        final Activity activity = getMyActivity();
        
        // Built before loading starts so that showEncoderOptions can attach it whenever the
        // callback arrives.
        itemListener = new IntListener() {
            @Override
            public void onSelected(final int index) {
                AppDialogFragment.showOnce(activity, new InfoDialog(), App.getString(R.string.testing) + "...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread while the info dialog is shown.
                        final boolean result = VideoEncoderTools.canCreateEncoder(encoderNames.get(index));
                        if (result) {
                            selectedEncoder = index;
                            PrefStore.putStringNow(PrefKey.ENCODER_NAME, encoderNames.get(index));
                            sendMessage("EncoderDialog", EventType.ACTtoRND_RESTART_ENCODER);
                        }
                        // Back on the UI thread the info dialog is closed; on failure a message
                        // appears and the rebuild resets the radio group to selectedEncoder.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialogFragment.dismissByClass(activity, InfoDialog.class);
                                if (!result) {
                                    AppDialogFragment.showOnce(activity, new MessageDialog(), App.getString(R.string.parameter_cannot_be_applied));
                                    showEncoderOptions();
                                }
                            }
                        });
                    }
                }).start();
            }
        };
        CaptureOptions.loadEncoders(activity, new CaptureOptions.EncoderCallback() {
            @Override
            public void onEncodersLoaded(LinkedList<String> encoders, int currentEncoder) {
                encoderNames = encoders;
                selectedEncoder = currentEncoder;
                showEncoderOptions();
            }
        });
        
        return (createCloseDialogRes(R.string.encoder));
    }
    
}
