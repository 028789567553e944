/*
 * Builds a camera settings menu whose entries depend on capability keys already present in
 * PrefStore, with a switch on API 21 and newer choosing between the Camera1 and Camera2 paths.
 * updateCameraOptions shows the entries at once when the key for the selected API is stored.
 * Otherwise startCameraPolling selects camera 0, asks for a network restart and checks PrefStore
 * every 100 ms on a Timer thread until the key appears. It then posts the menu build to the UI
 * thread. The switch is disabled while a change is pending and re-enabled by both menu builders,
 * and onDismiss cancels a pending poll.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import camera1.ExposureDialog;
import camera1.IsoDialog;
import camera1.StabilizationDialog;
import camera2.Camera2ExposureDialog;
import camera2.Camera2StabilizationDialog;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

public class CameraApiDialog extends AppDialogFragment {

    /**
     * Counts 100 ms poll ticks while waiting for the Camera2 stabilization key; it is reset to 0
     * at each poll start, so the limit of 30 ticks caps that wait at about 3 s.
     */
    private int camera2Ticks;
    
    /**
     * Stays null below API 21 because only onCreateDialog creates it there, which is why both menu
     * builders check it before enabling.
     */
    private Switch cameraApiSwitch;
    /**
     * Timer of the most recent poll; it is cancelled by its own task once the awaited key shows
     * up, and by onDismiss.
     */
    private Timer cameraTimer;
    
    /**
     * Each Camera1 entry appears only when its capability key is stored. Exposure needs either a
     * nonzero step together with both min and max keys, or the lock key on its own; for example, a
     * step of 0 without a lock key gives no exposure entry.
     */
    private void showCamera1Options() {
        // the switch exists only on API 21 and above
        if (cameraApiSwitch != null)
            cameraApiSwitch.setEnabled(true);
        // Removes the wait text or the other API's entries before new ones are added, so a rebuild
        // never duplicates items.
        clearContent();
        
        if (PrefStore.getString(PrefKey.CAMERA1_ISO_SUPPORT) != null)
            addMenuItemFromRes(R.string.iso, IsoDialog.class);
        
        if ((PrefStore.getInt(PrefKey.CAMERA1_EXPOSURE_STEP, 0) != 0 && PrefStore.contains(PrefKey.CAMERA1_EXPOSURE_MAX) && PrefStore.contains(PrefKey.CAMERA1_EXPOSURE_MIN))
                || PrefStore.contains(PrefKey.CAMERA1_EXPOSURE_LOCK))
            addMenuItemFromRes(R.string.exposure, ExposureDialog.class);
        
        if (PrefStore.contains(PrefKey.CAMERA1_VIDEO_STABILIZATION))
            addMenuItemFromRes(R.string.stabilization,StabilizationDialog.class);
    }
    
    /**
     * Camera2 counterpart: only the presence of each key matters here, never its value.
     */
    private void showCamera2Options() {
        if (cameraApiSwitch != null)
            cameraApiSwitch.setEnabled(true);
        clearContent();
        
        if (PrefStore.contains(PrefKey.CAMERA2_EXPOSURE_SUPPORT))
            addMenuItemFromRes(R.string.exposure, Camera2ExposureDialog.class);
        
        if (PrefStore.contains(PrefKey.CAMERA2_VIDEO_STABILIZATION))
            addMenuItemFromRes(R.string.stabilization, Camera2StabilizationDialog.class);
    }
    
    /**
     * Clears the background dim and pins the window to the top end corner, returning the same
     * Dialog so it can wrap createDialog directly.
     */
    public static Dialog positionDialog(AppDialogFragment dlg, Dialog d) {
        Window window = d.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP | Gravity.END;
        window.setAttributes(lp);
        
        return (d);
    }
    
    /**
     * Replaces the content with a centered wait text, stores camera index 0 and requests a network
     * restart, then polls for the capability keys.
     */
    private void startCameraPolling() {
        // clear and show loading message
        clearContent();
        addPlainLayout();
        TextView txt = addTextRes(R.string.please_wait);
        txt.setGravity(Gravity.CENTER);
        addPlainLayout();
        
        PrefStore.putIntNow(PrefKey.CAMERA, 0);
        sendMessage("BackCameras", EventType.ACTtoSRV_RESTART_NET);
        
        // Restarting the count here gives each poll its own full 3 s Camera2 window.
        camera2Ticks = 0;
        cameraTimer = new Timer("TIMER_BackCameras");
        // The first check runs after 100 ms and then every 100 ms on the timer's own thread, so
        // all view changes below go through runOnUiThread.
        cameraTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The API choice is reread on every tick, so toggling the switch during a poll
                // changes which key is awaited.
                if (PrefStore.getBoolean(PrefKey.CAMERA2_API)) {
                    // The key exists only where the device offers video stabilization, so after
                    // 3 s the options that exist are shown without it.
                    if (!PrefStore.contains(PrefKey.CAMERA2_VIDEO_STABILIZATION) && ++camera2Ticks < 30) return;
                    // Cancelling before posting stops later ticks from posting a second rebuild.
                    cameraTimer.cancel();
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCamera2Options();
                        }
                    });
                } else {
                    // The Camera1 branch has no tick limit: it keeps polling until the exposure
                    // step key appears or the dialog is dismissed.
                    if (!PrefStore.contains(PrefKey.CAMERA1_EXPOSURE_STEP)) return;
                    cameraTimer.cancel();
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCamera1Options();
                        }
                    });
                }
            }
        }, 100, 100);
    }
    
    /**
     * Shows the menu immediately when the marker key for the chosen API exists (stabilization for
     * Camera2, exposure step for Camera1); otherwise it falls through to polling. A Camera2 device
     * without stabilization therefore waits the full 3 s each time.
     */
    private void updateCameraOptions() {
        if (PrefStore.getBoolean(PrefKey.CAMERA2_API)) {
            if (PrefStore.contains(PrefKey.CAMERA2_VIDEO_STABILIZATION)) {
                showCamera2Options();
                return;
            }
        } else {
            if (PrefStore.contains(PrefKey.CAMERA1_EXPOSURE_STEP)) {
                showCamera1Options();
                return;
            }
        }
        startCameraPolling();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Dismisses the other AppDialogFragments, keeping this one by its tag.
        AppDialogFragment.dismissAllExcept(getMyActivity(), getTag());
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The handler disables the switch until a menu builder re-enables it, and stores the
            // new choice before calling updateCameraOptions, because that method reads the stored
            // choice.
            cameraApiSwitch = addSwitch(R.string.camera2_api, PrefStore.getBoolean(PrefKey.CAMERA2_API), new BoolListener() {
                @Override
                public void onToggled(boolean isToggled) {
                    cameraApiSwitch.setEnabled(false);
                    PrefStore.putBooleanNow(PrefKey.CAMERA2_API, isToggled);
                    updateCameraOptions();
                    sendMessage("BackCameras", EventType.ACTtoRND_CHANGE_CAMERA);
                }
            });
        }
        
        // Entries added from here on go into a fresh layout placed below the switch.
        swapContainer(addLayout());
        updateCameraOptions();
        
        return (CameraApiDialog.positionDialog(this, createDialog(null, 0, null, 0, null)));
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Null when no poll was ever started, since the options were already available.
        if (cameraTimer != null)
            cameraTimer.cancel();
        super.onDismiss(dialog);
    }
    
}
