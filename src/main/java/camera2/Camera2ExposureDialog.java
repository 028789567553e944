package camera2;

import android.app.Dialog;
import android.os.Bundle;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

/**
 * Manual exposure of the camera2 back-end: exposure time, sensitivity and frame duration, each
 * from its _MIN (0 for the frame duration) to its _MAX, in 100 steps.
 */
public class Camera2ExposureDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        addSwitch(R.string.exposure, PrefStore.getBoolean(PrefKey.CAMERA2_EXPOSURE_CONTROL), new BoolListener() {
            @Override
            public void onToggled(boolean toggle) {
                PrefStore.putBooleanNow(PrefKey.CAMERA2_EXPOSURE_CONTROL, toggle);
                sendMessage("Camera2ExposureDialog", EventType.ACTtoRND_UPDATE_CAMERA_SETTINGS);
            }
        });
        addRange(R.string.exposure, PrefKey.CAMERA2_EXPOSURE, PrefStore.getLong(PrefKey.CAMERA2_EXPOSURE_MIN, 0), PrefStore.getLong(PrefKey.CAMERA2_EXPOSURE_MAX, 0));
        addRange(R.string.iso, PrefKey.CAMERA2_SENSITIVITY, PrefStore.getInt(PrefKey.CAMERA2_SENSITIVITY_MIN, 0), PrefStore.getInt(PrefKey.CAMERA2_SENSITIVITY_MAX, 0));
        addRange(R.string.frame_rate, PrefKey.CAMERA2_FRAME_DURATION, 0, PrefStore.getLong(PrefKey.CAMERA2_FRAME_DURATION_MAX, 0));
        return createCloseDialogRes(R.string.exposure);
    }

    private void addRange(int labelId, final PrefKey key, final long min, final long max) {
        if (max <= min)
            return;
        final boolean isInt = key == PrefKey.CAMERA2_SENSITIVITY;
        long value = isInt ? PrefStore.getInt(key, 0) : PrefStore.getLong(key, 0);
        addTextRes(labelId);
        addSeekBar((int) ((value - min) * 100 / (max - min)), new IntListener() {
            @Override
            public void onSelected(int step) {
                long value = min + (max - min) * step / 100;
                if (isInt)
                    PrefStore.putIntNow(key, (int) value);
                else
                    PrefStore.putLong(key, value);
                sendMessage("Camera2ExposureDialog", EventType.ACTtoRND_UPDATE_CAMERA_SETTINGS);
            }
        });
    }
}
