package camera2;

import android.app.Dialog;
import android.os.Bundle;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

/**
 * Optical and video stabilization of the camera2 back-end.
 */
public class Camera2StabilizationDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        addToggle(R.string.optical_stabilization, PrefKey.CAMERA2_OPTICAL_STABILIZATION);
        addToggle(R.string.video_stabilization, PrefKey.CAMERA2_VIDEO_STABILIZATION);
        return createCloseDialogRes(R.string.stabilization);
    }

    private void addToggle(int labelId, final PrefKey key) {
        addSwitch(labelId, PrefStore.getBoolean(key), new BoolListener() {
            @Override
            public void onToggled(boolean toggle) {
                PrefStore.putBooleanNow(key, toggle);
                sendMessage("Camera2StabilizationDialog", EventType.ACTtoRND_UPDATE_CAMERA_SETTINGS);
            }
        });
    }
}
