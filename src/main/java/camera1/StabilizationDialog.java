package camera1;

import android.app.Dialog;
import android.os.Bundle;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

public class StabilizationDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        addSwitch(R.string.enable, PrefStore.getBoolean(PrefKey.CAMERA1_VIDEO_STABILIZATION), new BoolListener() {
            @Override
            public void onToggled(boolean toggle) {
                PrefStore.putBooleanNow(PrefKey.CAMERA1_VIDEO_STABILIZATION, toggle);
                sendMessage("StabilizationDialog", EventType.ACTtoRND_UPDATE_CAMERA_SETTINGS);
            }
        });
        return createCloseDialogRes(R.string.stabilization);
    }
}
