/*
 * Queries the system camera service for the device's cameras. One method fills a caller's list
 * with a display label per camera, the other returns how many camera ids exist. Both fetch the
 * CameraManager from the application context on every call, and both log and swallow
 * CameraAccessException.
 */
package camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;

import java.util.LinkedList;

import app.common.AppLogger;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class CameraInfo {

    private static final String TAG = "IntCamera1Info";

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void listCameraNames(LinkedList<String> lst) {
        try {
            CameraManager mgr = (CameraManager) App.getInstance().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

            // With no camera service the caller's list is left unchanged.
            if (mgr == null) return;

            String[] cameras = mgr.getCameraIdList();

            for (String cameraId : cameras) {
                CameraCharacteristics ch = mgr.getCameraCharacteristics(cameraId);
                String sz;
                // A camera whose LENS_FACING matches none of the three cases gets no label, so the
                // list can be shorter than getCameraCount() and a label's position need not equal
                // that camera's index in getCameraIdList().
                switch (ch.get(CameraCharacteristics.LENS_FACING)) {
                    case CameraCharacteristics.LENS_FACING_BACK:
                        sz = App.getString(R.string.back_camera);
                        break;
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        sz = App.getString(R.string.front_camera);
                        break;
                    case CameraMetadata.LENS_FACING_EXTERNAL:
                        sz = "External camera";
                        break;
                    default:
                        continue;
                }
                lst.add(sz);
            }
        } catch (CameraAccessException e) {
            // Labels added before the failure stay in the caller's list.
            AppLogger.error(TAG, "getCamerasList", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getCameraCount() {
        try {
            CameraManager mgr = (CameraManager) App.getInstance().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            // Returns 0 both when no service is available and when the id list cannot be read.
            if (mgr == null) return 0;
            String[] cameras = mgr.getCameraIdList();
            return cameras.length;
        } catch (CameraAccessException e) {
            AppLogger.error(TAG, "getNumberOfCameras", e);
        }
        return 0;
    }
}
