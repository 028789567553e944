/*
 * Static helpers for camera2 request setup: filtering usable preview sizes, picking an auto-focus
 * mode, applying optical or video stabilization from preferences, and turning device error codes
 * into log text. None of them keep state; the focus and stabilization helpers write into a
 * caller's CaptureRequest.Builder and read the same camera's characteristics to check what it
 * supports.
 */
package camera2;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Size;

import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraUtils {

    /** Lists the supported preview sizes for this device. */
    public static List<Size> getPreviewSizes(CameraCharacteristics characteristics, StreamConfigurationMap map) {
        int hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

        Size[] allSizes = map.getOutputSizes(android.graphics.SurfaceTexture.class);
        // If device uses legacy output crop, then only use resolutions matching the sensor size aspect ratio
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            if (activeArraySize == null) {
                // With no active array size known, every size is kept.
                return Arrays.asList(allSizes);
            }
            ArrayList<Size> allowedSizes = new ArrayList<>();
            for (Size size : allSizes) {
                // Aspect ratios are compared by cross-multiplying, avoiding division. With a
                // 4000x3000 sensor, 640x480 gives 1920000 on both sides and is kept; 1280x720
                // gives 2880000 against 3840000 and is dropped.
                if (activeArraySize.width() * size.getHeight() == activeArraySize.height() * size.getWidth()) {
                    allowedSizes.add(size);
                }
            }
            return allowedSizes;
        } else {
            // On API 22 and later, or on non-legacy hardware, all SurfaceTexture sizes are
            // returned unfiltered.
            return Arrays.asList(allSizes);
        }
    }

    /**
     * Starts from AUTO and switches to CONTINUOUS_VIDEO only when the camera lists it; otherwise
     * AUTO stays in the builder.
     */
    public static void applyAutoFocus(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        boolean availableContinuousVideo = false;

        int[] focusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (focusModes != null) {
            for (int mode : focusModes) {
                if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                    availableContinuousVideo = true;
                }
            }
        }

        if (availableContinuousVideo) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            AppLogger.infoMessage("IntCamera2Tools", "Using continuous video auto-focus.");
        } else {
            AppLogger.infoMessage("IntCamera2Tools", "Auto-focus is not available.");
        }
    }

    /**
     * Optical stabilization is tried first; whichever mode is applied turns the other off, and the
     * early return keeps video from overriding optical. If neither preference is true or the
     * camera lists neither mode, the builder is left unchanged.
     */
    public static void applyStabilization(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        if (PrefStore.getBoolean(PrefKey.CAMERA2_OPTICAL_STABILIZATION)) {
            int[] optical = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
            if (optical != null) {
                for (int e : optical) {
                    if (e == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                        AppLogger.infoMessage("IntCamera2Tools", "Using optical stabilization.");
                        return;
                    }
                }
            }
        }

        // Reached when optical is off in preferences or not listed by the camera.
        if (PrefStore.getBoolean(PrefKey.CAMERA2_VIDEO_STABILIZATION)) {
            int[] video = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
            if (video != null) {
                for (int e : video) {
                    if (e == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                        AppLogger.infoMessage("IntCamera2Tools", "Using video stabilization.");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Maps CameraDevice.StateCallback error codes to log messages; an unknown code keeps its
     * number, e.g. 9 gives "Unknown camera error: 9".
     */
    public static String describeCameraError(int error) {
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                return "Camera device is in use already.";
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                return "Camera device could not be opened because" +
                        " there are too many other open camera devices.";
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                return "Camera device could not be opened due to a device policy.";
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                return "Camera device has encountered a fatal error.";
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                return "Camera service has encountered a fatal error.";
            default:
                return "Unknown camera error: " + error;
        }
    }
}
