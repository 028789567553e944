package camera1;

import android.app.Dialog;
import android.os.Bundle;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

/**
 * Exposure compensation from CAMERA1_EXPOSURE_MIN to MAX, and the exposure lock, where the
 * camera has them.
 */
public class ExposureDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (PrefStore.contains(PrefKey.CAMERA1_EXPOSURE_LOCK))
            addSwitch(R.string.lock, PrefStore.getBoolean(PrefKey.CAMERA1_EXPOSURE_LOCK), new BoolListener() {
                @Override
                public void onToggled(boolean toggle) {
                    PrefStore.putBooleanNow(PrefKey.CAMERA1_EXPOSURE_LOCK, toggle);
                    sendMessage("ExposureDialog", EventType.ACTtoRND_UPDATE_CAMERA_SETTINGS);
                }
            });
        final int min = PrefStore.getInt(PrefKey.CAMERA1_EXPOSURE_MIN, 0), max = PrefStore.getInt(PrefKey.CAMERA1_EXPOSURE_MAX, 0);
        if (max > min) {
            addSeekBar(PrefStore.getInt(PrefKey.CAMERA1_EXPOSURE, 0) - min, new IntListener() {
                @Override
                public void onSelected(int value) {
                    PrefStore.putIntNow(PrefKey.CAMERA1_EXPOSURE, min + value);
                    sendMessage("ExposureDialog", EventType.ACTtoRND_UPDATE_CAMERA_SETTINGS);
                }
            }).setMax(max - min);
        }
        return createCloseDialogRes(R.string.exposure);
    }
}
