/*
 * Shows a wait text, loads the camera list asynchronously and then replaces the text with a radio
 * group of cameras. The stored CAMERA index is offset by one from the list position: the default
 * -1 selects position 0, and picking position p stores p - 1. After a pick, the activity's
 * surfaces are released and a network restart is requested.
 */
package app.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.LinkedList;

import app.camera.CameraListLoader;
import app.camera.options.CaptureOptions;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.ui.MainActivity;

public class CameraDialog extends AppDialogFragment {
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        
        addPlainLayout();
        TextView txt = addTextRes(R.string.please_wait);
        txt.setGravity(Gravity.CENTER);
        
        // read camera list
        CameraListLoader.loadCameraList(getMyActivity(), new CaptureOptions.ListCallback() {
            @Override
            public void onListLoaded(LinkedList<String> caps) {
                clearContent();
                // For example, a stored index of 1 selects radio position 2, and picking position
                // 0 stores -1 again.
                addRadioGroup(caps, PrefStore.getInt(PrefKey.CAMERA, -1) + 1, new IntListener() {
                    @Override
                    public void onSelected(int pos) {
                        PrefStore.putIntNow(PrefKey.CAMERA, pos - 1);
                        ((MainActivity)getMyActivity()).releaseSurfaces();
                        sendMessage("CameraDialog", EventType.ACTtoSRV_RESTART_NET);
                    }
                });
            }
        });
       return (createCloseDialogRes(R.string.camera));
    }
    
}
