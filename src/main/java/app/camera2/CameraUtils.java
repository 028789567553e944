/*
 * Reads camera facts through the legacy Camera API: localized names for back and front cameras,
 * the device's raw list of supported ISO values, and the camera count.
 */
package app.camera2;

import android.hardware.Camera;

import java.util.LinkedList;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class CameraUtils {

    @SuppressWarnings("deprecation")
    public static void listCameraNames(LinkedList<String> names) {
        // Adds a back or front name for each camera id and skips cameras with any other facing, so
        // list positions stop matching camera ids after a skipped camera.
        int supportedCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < supportedCameras; ++i) {
            int resName;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            int facing = cameraInfo.facing;
            switch (facing) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                resName = R.string.back_camera;
                break;
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                resName = R.string.front_camera;
                break;
            default:
                resName = -1;
                break;
            }
            if (resName >= 0) {
                names.add(App.getString(resName));
            }
        }
    }

    public static String getIsoValues(Camera.Parameters params) {
        String isoValues = null;
        // Checks vendor-specific parameter keys in a fixed order and returns the first one
        // present, or null when the device reports none of them.
        if (params.get("iso-values") != null) {
            isoValues = params.get("iso-values");
        } else if (params.get("iso-mode-values") != null) {
            isoValues = params.get("iso-mode-values");
        } else if (params.get("iso-speed-values") != null) {
            isoValues = params.get("iso-speed-values");
        } else if (params.get("nv-picture-iso-values") != null) {
            isoValues = params.get("nv-picture-iso-values");
        }
        return isoValues;
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }
}
