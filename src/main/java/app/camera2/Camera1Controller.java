/*
 * Drives a device camera through the legacy android.hardware.Camera API. getResolution opens the
 * camera chosen by CameraOptions, applies stored preferences, preview size, frame rate and focus
 * mode, and returns the chosen size; setPreviewTexture then attaches a surface and starts the
 * preview. configure overrides focus areas, metering areas and zoom for barcode scanning and
 * records the replaced values in savedParams, which takePicture writes back. startPreview runs a
 * one-shot autofocus, while release and close stop the preview and free the device. Camera call
 * failures are caught and logged rather than thrown, and torch state is kept in a static field, so
 * it carries over to the next camera opened.
 */
package app.camera2;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import app.camera.CameraSizes;
import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import camera.render.Size2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Legacy android.hardware.Camera implementation.
 */
@SuppressWarnings( { "deprecation" })
public class Camera1Controller implements Camera.ErrorCallback, app.camera.CameraController {

    // Open device handle, null before getResolution succeeds and after close; most methods check
    // it before touching the device.
    private Camera camera;
    // Supplies the camera id, preview dimensions, frame rate, barcode focus-area flag and barcode
    // zoom.
    private CameraOptions config;
    // Receives fatal reports from failed opens, preview start and stop, and the camera error
    // callback.
    private EventDispatcher settings;

    // True while a preview runs. It is set once startPreview returns in setPreviewTexture and
    // cleared only when release stops the preview, so configure and takePicture know whether to
    // stop and restart the preview around parameter changes.
    private boolean previewing = false;
    // Original values of parameters overridden by configure, keyed by raw parameter name. Only the
    // first value per key is kept, so after repeated configure calls it still holds the
    // pre-barcode value; takePicture writes the values back and empties the map.
    private HashMap<String, String> savedParams = new HashMap<>();
    // Set by getResolution from the camera info; stored-preference settings are applied only when
    // it is true.
    private boolean backFacing = false;

    // Torch state is shared by all instances
    private static boolean torchOn;

    public Camera1Controller(EventDispatcher s, CameraOptions config) {
        settings = s;
        this.config = config;
    }

    // Syncs parameters with stored preferences in both directions. It logs rather than throws, so
    // an exception part way through leaves earlier changes in params, and both callers still pass
    // params to setParameters.
    private static void applyExtendedSettings(Camera.Parameters params) {
        try {
            String iso = PrefStore.getString(PrefKey.CAMERA1_ISO);
            if (iso != null) {
                // Written under the raw parameter key, because the legacy API has no typed ISO
                // setter.
                params.set("iso", iso);
            }
            // Publishes the device's supported ISO list, which is null when none of the known
            // vendor keys is present.
            PrefStore.putStringNow(PrefKey.CAMERA1_ISO_SUPPORT, CameraUtils.getIsoValues(params));
            if (params.isVideoStabilizationSupported()) {
                PrefKey key = PrefKey.CAMERA1_VIDEO_STABILIZATION;
                // On first run the preference is seeded from the camera's current value; on later
                // runs the stored preference is pushed into the camera. Exposure lock below
                // follows the same pattern.
                if (!PrefStore.contains(key)) {
                    PrefStore.putBooleanNow(key, params.getVideoStabilization());
                } else {
                    params.setVideoStabilization(PrefStore.getBoolean(key));
                }
            }
            if (params.isAutoExposureLockSupported()) {
                PrefKey key = PrefKey.CAMERA1_EXPOSURE_LOCK;
                if (!PrefStore.contains(key)) {
                    PrefStore.putBooleanNow(key, params.getAutoExposureLock());
                } else {
                    params.setAutoExposureLock(PrefStore.getBoolean(key));
                }
            }
            PrefKey key = PrefKey.CAMERA1_EXPOSURE;
            // Compensation is applied only once a value has been stored; otherwise the camera
            // default stays.
            if (PrefStore.contains(key)) {
                params.setExposureCompensation(PrefStore.getInt(key, 0));
            }
            // Range and step are republished on each call, so preferences reflect the camera
            // currently open.
            PrefStore.putIntNow(PrefKey.CAMERA1_EXPOSURE_MAX, params.getMaxExposureCompensation());
            PrefStore.putIntNow(PrefKey.CAMERA1_EXPOSURE_MIN, params.getMinExposureCompensation());
            // The step is a float in EV, stored scaled by 1000 and truncated, so 0.5 becomes 500
            // and 1/3 becomes 333.
            PrefStore.putIntNow(PrefKey.CAMERA1_EXPOSURE_STEP, (int)(params.getExposureCompensationStep() * 1000.0F));
        } catch (Exception e) {
            AppLogger.error("IntCamera1", "~update", e);
        }
    }

    // Applies barcode-scanning overrides. A running preview is stopped first. When the config asks
    // for autofocus areas, focus and metering areas are built from the given values and the
    // config's preview size. Zoom is then set from the config, and each replaced value is recorded
    // in savedParams. Each stage has its own try, so a failed parameter change still lets the
    // preview restart.
    @Override
    public void configure(int orientation, int touchY, boolean swapDims, int previewWidth) {
        if (camera == null) {
            return;
        }
        try {
            if (previewing) {
                camera.stopPreview();
            }
        } catch (Exception e) {
            AppLogger.error("IntCamera1", "~setBarcodeParams stopPreview", e);
        }
        try {
            Camera.Parameters params = camera.getParameters();
            camera.setParameters(params);
            if (config.isBarcodeAutofocusArea()) {
                List<Camera.Area> focusAreas = CameraParamHelper.buildFocusAreas(
                        orientation, touchY,
                        config.getPreviewWidthRaw(), config.getPreviewHeight(),
                        swapDims, previewWidth);
                CameraParamHelper.setMeteringAreas(params, focusAreas, savedParams);
                CameraParamHelper.setFocusAreas(params, focusAreas, savedParams);
            }
            if (config.getBarcodeZoom() != 0) {
                // Legacy zoom ratios are in hundredths, so the barcode zoom is added to 100; a
                // setting of 50 asks for the ratio nearest 1.5x.
                CameraParamHelper.setZoomLevel(params, config.getBarcodeZoom() + 100, savedParams);
            }
            camera.setParameters(params);
        } catch (Exception e) {
            AppLogger.error("IntCamera1", "~setBarcodeParams " + previewing, e);
        }
        try {
            // Restarts the preview only if it was running before.
            if (previewing) {
                camera.startPreview();
            }
            // With focus areas in use, a fresh autofocus pass is run through startPreview so the
            // camera refocuses on the new area; that call does nothing unless a preview runs.
            if (config.isBarcodeAutofocusArea()) {
                startPreview(); 
            }
        } catch (Exception e) {
            AppLogger.error("IntCamera1", "~setBarcodeParams startPreview", e);
        }
    }

    /**
     * 0: torch off
     * 1: torch on
     * other: toggle
     * */
    @Override
    public void selectCamera(int state) {
        // State 1 forces the torch on, 0 forces it off, and any other value inverts the current
        // state, so 2 with the torch on turns it off. The static flag is updated even when no
        // camera is open, so getResolution lights the torch on the next open.
        try {
            torchOn = (state != 1 && (state == 0 || torchOn)) ? false : true;
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }
        } catch (Exception e) {
            AppLogger.error("IntCamera1", "~setFlash", e);
        }
    }

    @Override
    public void startPreview() {
        // Runs a one-shot focus: any pending autofocus is cancelled, the mode is switched to plain
        // auto, and autoFocus is started. The callback returns the camera to continuous focus
        // whatever the outcome, so the single pass does not leave it in auto mode. It acts only
        // while a preview runs, because the legacy API accepts autoFocus only while preview is
        // active.
        try {
            if (camera != null && previewing) {
                camera.cancelAutoFocus();
                Camera.Parameters params = camera.getParameters();
                CameraParamHelper.setAutoFocusMode(params);
                camera.setParameters(params);
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera cam) {
                        Camera.Parameters params = cam.getParameters();
                        CameraParamHelper.setContinuousFocus(params);
                        cam.setParameters(params);
                    }
                });                    
            }
        } catch (Exception e) {
            AppLogger.error("IntCamera1", "~reqFocus", e);
        }
    }

    @Override
    public void close() {
        // Detaches the error callback before teardown so onError is no longer called for this
        // handle, stops the preview through release, then frees the device and drops the handle. A
        // failure is written only to the system log.
        try {
            if (camera != null) {
                camera.setErrorCallback(null);
                release();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            Log.e("IntCamera1", "release");
        }
    }

    @Override
    public void stopPreview() {
        // Reapplies stored preference settings to an open back-facing camera without reopening it;
        // front cameras are left untouched.
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters params;
            if (backFacing) {
                params = camera.getParameters();
                applyExtendedSettings(params);
                camera.setParameters(params);
            }
        } catch (Exception e) {
            AppLogger.error("IntCamera1", "~updateSettings", e);
        }
    }

    @Override
    public void takePicture() {
        // Undoes configure: the preview is paused, each value in savedParams is written back under
        // its raw key, and the preview resumes if it was running.
        try {
            if (previewing) {
                camera.stopPreview();
            }
        } catch (Exception e) {
            AppLogger.error("IntCamera1", "~clearBarcodeParams stopPreview", e);
        }
        try {
            Camera.Parameters params = camera.getParameters();
            for (Map.Entry<String, String> e : savedParams.entrySet()) {
                params.set(e.getKey(), e.getValue());
            }
            camera.setParameters(params);
            // Cleared only after setParameters succeeds, so if it throws the saved originals are
            // kept for a later attempt.
            savedParams.clear();
        } catch (Exception e) {
            AppLogger.error("IntCamera1", "~clearBarcodeParams", e);
        }
        try {
            if (previewing) {
                camera.startPreview();
            }
        } catch (Exception e) {
            AppLogger.error("IntCamera1", "~clearBarcodeParams startPreview", e);
        }
    }

    @Override
    public void release() {
        // Stops a running preview. previewing is cleared only when stopPreview returns normally,
        // and failures are reported as fatal through settings.
        try {
            if (camera != null && previewing) {
                camera.stopPreview();
                previewing = false;
            }
        } catch (Exception e) {
            settings.logFatalCause("IntCamera1", "stopPreview", e);
        }
    }

    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture, SurfaceTexture.OnFrameAvailableListener listener) {
        try {
            if (camera != null) {
                // A running preview is stopped before the surface is swapped, and previewing is
                // set only after startPreview returns.
                if (previewing) {
                    release();
                }
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
                previewing = true;
            }
        } catch (Exception e) {
            settings.logFatalCause("IntCamera1", "startPreview", e);
        }
    }

    @Override
    public Size2 getResolution() {
        // Opens and configures the camera and returns its chosen preview size, or null after
        // logging a fatal error. debug collects the chosen size and fps range, for example
        // "1280x720 15000 30000", so the log shows how far configuration got.
        String debug = "";
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(config.getCameraId(), cameraInfo);
            // Facing is read before opening, so applyExtendedSettings here and in later
            // stopPreview calls runs only for back cameras.
            backFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
            camera = Camera.open(config.getCameraId());
            if (camera == null) {
                throw new Exception("CameraDialog.open null");
            }
            // Registers this instance so onError receives asynchronous camera failures.
            camera.setErrorCallback(this);
            Camera.Parameters params = camera.getParameters();
            if (backFacing) {
                applyExtendedSettings(params);
            }
            // Tells the driver the preview stream is used as in video recording.
            params.setRecordingHint(true);
            // Restores a torch that was turned on before this camera was opened.
            if (torchOn) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            Size2 videoSize = CameraSizes.chooseLegacySize(config, params.getSupportedPreviewSizes());
            debug = videoSize.width + "x" + videoSize.height;
            params.setPreviewSize(videoSize.width, videoSize.height);
            // CameraSizes picks a range from the device's supported ranges for the configured
            // frame rate; index 0 is the minimum and index 1 the maximum.
            int[] range = CameraSizes.getBestFpsRange(params.getSupportedPreviewFpsRange(), config.getFrameRate());
            debug += " " + range[0] + " " + range[1];
            params.setPreviewFpsRange(range[0], range[1]);
            CameraParamHelper.setContinuousFocus(params);
            camera.setParameters(params);
            return videoSize;
        } catch (Exception e) {
            settings.logFatalCause("IntCamera1", "open " + config.describe() + " " + debug, e);
        }   
        return null;
    }
 
    @Override
    public void onError(int error, Camera camera) {
        // Reports every camera error as fatal, naming a media server death separately from other
        // error codes.
        settings.logFatal("IntCamera1", 
                (error == Camera.CAMERA_ERROR_SERVER_DIED) ? "Media server died" : "CameraDialog error: " + error);
    }
}
