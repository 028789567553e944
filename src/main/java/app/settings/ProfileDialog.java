/*
 * Offers a switch enabling encoder profile settings, plus spinners for profile and level inside a
 * container that is hidden while disabled. showProfileOptions shows a wait text, then loads names
 * and codes asynchronously and replaces the text with the two spinners. Selecting an entry calls
 * setProfileValue, which tests support on a background thread behind an info dialog. A supported
 * value is stored under PROFILE_NAME or PROFILE_LEVEL and followed by a network restart. A failure
 * shows a message and reloads the options so the spinners show the loader's current positions
 * again.
 */
package app.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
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

public class ProfileDialog extends AppDialogFragment {
    
    private LinearLayout profileContainer;
    
    /**
     * isProfile chooses which key receives the value; value is a numeric code from the loader, not
     * a spinner label.
     */
    private void setProfileValue(final boolean isProfile, final int value) {
        AppDialogFragment.showOnce(getMyActivity(), new InfoDialog(), App.getString(R.string.testing) + "...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The support test runs on the new thread, so the UI stays responsive while the
                // info dialog is shown.
                final boolean result = VideoEncoderTools.supportsProfileOrLevel(isProfile, value);
                if (result) {
                    PrefStore.putIntNow((isProfile ? PrefKey.PROFILE_NAME : PrefKey.PROFILE_LEVEL), value);
                    sendMessage("ProfileDialog", EventType.ACTtoSRV_RESTART_NET);
                }
                // UI work returns to the main thread; the info dialog is closed whatever the
                // result.
                getMyActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppDialogFragment.dismissByClass(getMyActivity(), InfoDialog.class);
                        if (!result) {
                            AppDialogFragment.showOnce(getMyActivity(), new MessageDialog(), App.getString(R.string.parameter_cannot_be_applied));
                            // The reload adds a wait text, and the loader callback then clears it
                            // and rebuilds both spinners.
                            showProfileOptions();
                        }
                    }
                });
            }
        }).start();
    }
    
    private void showProfileOptions() {
        addPlainLayout();
        TextView txt = addTextRes(R.string.please_wait);
        txt.setGravity(Gravity.CENTER);
        
        CaptureOptions.loadProfiles(getMyActivity(), new CaptureOptions.ProfileCallback() {
            @Override
            public void onProfilesLoaded(LinkedList<String> profiles, final LinkedList<Integer> profileCodes, int currentProfile, LinkedList<String> levels, final LinkedList<Integer> levelCodes, int currentLevel) {
                clearContent();
                
                addPlainLayout();
                addTextRes(R.string.profile);
                addSpinner(profiles, currentProfile, new IntListener() {
                    @Override
                    public void onSelected(int pos) {
                        setProfileValue(true, profileCodes.get(pos));
                    }
                });
                
                addPlainLayout();
                addTextRes(R.string.level);
                addSpinner(levels, currentLevel, new IntListener() {
                    @Override
                    public void onSelected(int pos) {
                        setProfileValue(false, levelCodes.get(pos));
                    }
                });
            }
        });
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        
        // A missing key counts as disabled.
        final boolean enable = PrefStore.getBooleanOr(PrefKey.PROFILE_ENABLE, false);
        addSwitch(R.string.enable, enable, new BoolListener() {
            @Override
            public void onToggled(boolean isToggled) {
                profileContainer.setVisibility(isToggled ? View.VISIBLE : View.GONE);
                PrefStore.putBooleanNow(PrefKey.PROFILE_ENABLE, isToggled);
                // Toggling restarts the encoder whichever way it goes.
                sendMessage("ProfileDialog", EventType.ACTtoRND_RESTART_ENCODER);
            }
        });
        
        profileContainer = addLayout();
        // Everything showProfileOptions adds, including each later reload, goes into
        // profileContainer.
        swapContainer(profileContainer);
        
        if (!enable)
            profileContainer.setVisibility(View.GONE);
        
        showProfileOptions();
        
        return (createCloseDialogRes(R.string.profile));
    }
    
    
}
