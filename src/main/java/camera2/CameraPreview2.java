/*
 * Drives one camera2 device as a preview source for a SurfaceTexture, behind the CameraController
 * interface. getResolution() picks the camera from the options, stores exposure and stabilization
 * limits in PrefStore, chooses the preview size and fps range, and asks for the device to open.
 * setPreviewTexture() supplies the texture, and whichever of it and onOpened arrives second lets
 * startSession() build the capture session; onConfigured then creates the request builder and
 * starts the repeating request. All camera callbacks run on the host's handler, and the active
 * flag, cleared by close(), makes the methods and callbacks that check it return early.
 */
package camera2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.camera.CameraController;
import app.camera.CameraSizes;
import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import camera.render.Size2;
import ru.jalvorio.svidu.app.App;

public class CameraPreview2 implements CameraController {

    /**
     * Supplies the Handler for every camera callback and receives log and fatal-error reports.
     */
    private EventDispatcher host;

    /**
     * Source of the camera index, the requested frame rate and the size choice used in
     * getResolution().
     */
    private CameraOptions optionsSelector;
    /**
     * Set in getResolution(); startSession() uses it as the texture's buffer size, so
     * getResolution() must run first.
     */
    private Size2 previewSize;
    /**
     * Chosen AE range as {min, max} in fps times 1000; applyRequestSettings() divides by 1000 to
     * get whole fps back.
     */
    private int[] fpsRanges;

    /**
     * Id of the camera opened by getResolution(); selectCamera() skips it when looking for a
     * torch.
     */
    private String cameraId;

    /**
     * The device, builder and session are filled in asynchronously by the callbacks below and stay
     * null until then; the methods that use the builder and session catch and log the resulting
     * exception if called earlier.
     */
    private CameraDevice cameraDevice = null;
    private CaptureRequest.Builder requestBuilder;
    private CameraCaptureSession captureSession;
    private SurfaceTexture surfaceTexture = null;
    private android.view.Surface surface;
    /**
     * Set once startSession() begins creating a session so a second call does nothing; only
     * release() clears it.
     */
    private boolean configuring = false;

    /**
     * Set in getResolution(); gates manual exposure and the AE fps range in
     * applyRequestSettings().
     */
    private boolean backFacing = false;
    private CameraCharacteristics characteristics;
    private boolean torchOn = false;
    /**
     * Cleared by close(); checked first by most entry points and every callback.
     */
    private boolean active = true;

    public CameraPreview2(EventDispatcher host, CameraOptions optionsSelector) {
        this.host = host;
        this.optionsSelector = optionsSelector;
    }

    /**
     * No-op; size and frame rate come from optionsSelector in getResolution().
     */
    @Override
    public void configure(int width, int height, boolean flag, int option) {

    }

    @Override
    public void selectCamera(int r) {
        if (!active) return;
        try {
            // 1 turns the torch on, 0 turns it off, any other value toggles it.
            this.torchOn = (r == 1 ||
                           (r != 0 && !torchOn));

            // On API 23 and later the torch goes through CameraManager on the first other camera
            // reporting a flash, and the method returns without touching the session; the capture
            // request path below runs only when no such camera exists or on older APIs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager mgr = (CameraManager) App.getInstance().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

                for (final String id : mgr.getCameraIdList()) {
                    if (id.equals(cameraId)) continue;
                    CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
                    if (ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                        mgr.setTorchMode(id, torchOn);
                        return;
                    }
                }
            }

            // Fallback sets FLASH_MODE on the builder and replaces the repeating request, so it
            // needs requestBuilder and captureSession from onConfigured.
            requestBuilder.set(CaptureRequest.FLASH_MODE, torchOn ? CaptureRequest.FLASH_MODE_TORCH
                                                                  : CaptureRequest.FLASH_MODE_OFF);
            captureSession.setRepeatingRequest(requestBuilder.build(), new CaptureListener(), host.getHandler());
        } catch (Exception e) {
            AppLogger.error("IntCamera2", "~setFlash", e);
        }
    }

    @Override
    public void startPreview() {
        if (!active) return;
        try {
            // The AF trigger goes out in one capture. The builder then holds it idle, so the
            // repeating requests built from it do not start a new focus scan on every frame.
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureSession.capture(requestBuilder.build(), new CaptureListener(), host.getHandler());
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(), new CaptureListener(), host.getHandler());
        } catch (final Exception e) {
            AppLogger.error("IntCamera2", "~setFlash", e);
        }
    }

    @Override
    public void close() {
        try {
            // Cleared first so any callback arriving afterwards, including a late onOpened, does
            // nothing.
            active = false;

            // The session is closed before the Surface it targets is released, and the device
            // last.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            if (surface != null) {
                surface.release();
                surface = null;
            }

            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception e) {
            AppLogger.error("IntCamera2", "close", e);
        }
    }

    @Override
    public void stopPreview() {
        try {
            applyRequestSettings();
            captureSession.setRepeatingRequest(requestBuilder.build(), new CaptureListener(), host.getHandler());
        } catch (Exception e) {
            AppLogger.error("IntCamera2", "updateSettings", e);
        }
    }

    @Override
    public void takePicture() {

    }

    @Override
    public void release() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        configuring = false;
    }

    /**
     * Called from both setPreviewTexture() and onOpened; whichever comes first returns at the null
     * check and the second one creates the session.
     */
    private void startSession() {
        if (!active) return;
        if (configuring) return;
        if (surfaceTexture == null || cameraDevice == null) return;
        // Set before the try, so a failed create also blocks further attempts until release().
        configuring = true;
        try {
            // The texture's buffer must match the size chosen in getResolution() for the preview
            // stream to use it.
            surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
            surface = new android.view.Surface(surfaceTexture);

            cameraDevice.createCaptureSession(Arrays.asList(surface),
                    new SessionStateCallback(), host.getHandler());
        } catch (Exception e) {
            // A failure here goes to the host as fatal, with its cause.
            host.logFatalCause("IntCamera2", "Failed to create capture session", e);
        }
    }

    private void applyRequestSettings() {
        try {
            // Manual exposure and the AE fps range are applied only when backFacing is set.
            // Stabilization below applies to every camera.
            if (backFacing) {
                // Manual mode turns off all auto control; exposure time, ISO and frame duration
                // are each set only if a value is stored, and getResolution() seeds them when the
                // camera supports AE off.
                if (PrefStore.getBoolean(PrefKey.CAMERA2_EXPOSURE_CONTROL)) {
                    requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF);
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);

                    if (PrefStore.contains(PrefKey.CAMERA2_EXPOSURE)) {
                        requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, PrefStore.getLong(PrefKey.CAMERA2_EXPOSURE, 0));
                    }

                    if (PrefStore.contains(PrefKey.CAMERA2_SENSITIVITY)) {
                        requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, PrefStore.getInt(PrefKey.CAMERA2_SENSITIVITY, 0));
                    }

                    if (PrefStore.contains(PrefKey.CAMERA2_FRAME_DURATION)) {
                        requestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, PrefStore.getLong(PrefKey.CAMERA2_FRAME_DURATION, 0));
                    }
                } else {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    // fpsRanges holds fps times 1000, so {15000, 30000} becomes Range(15, 30).
                    requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                            new Range<>(fpsRanges[0] / 1000, fpsRanges[1] / 1000));
                    // Unlocked so auto exposure keeps adjusting within the range.
                    requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                }
            }

            // Runs for front and back cameras alike, after the exposure settings.
            CameraUtils.applyStabilization(characteristics, requestBuilder);
        } catch (Exception e) {
            AppLogger.error("IntCamera2", "~update", e);
        }
    }

    @Override
    public void setPreviewTexture(SurfaceTexture surface, SurfaceTexture.OnFrameAvailableListener callback) {
        if (!active) return;
        surfaceTexture = surface;
        startSession();
    }

    @SuppressLint("MissingPermission")
    @Override
    public Size2 getResolution() {
        if (!active) return null;

        int cid = 0;

        try {
            CameraManager mgr = (CameraManager) App.getInstance().getApplicationContext()
                    .getSystemService(Context.CAMERA_SERVICE);

            final String[] cameras = mgr.getCameraIdList();

            cid = optionsSelector.getCameraId();
            // An out-of-range index falls back to the first camera, e.g. index 3 with two cameras
            // gives 0.
            cid = (cid < 0 || cid >= cameras.length) ? 0 : cid;
            cameraId = cameras[cid];

            characteristics = mgr.getCameraCharacteristics(cameraId);
            backFacing = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK;

            if (backFacing) {
                try {
                    // Store the manual exposure ranges unless the device is a legacy one.
                    if (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        int[] ae_modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

                        // The body runs for each AE_MODE_OFF entry in the list; it stores the
                        // limits and support flag each time but never overwrites an existing
                        // chosen value.
                        for (int i = 0; i < ae_modes.length; ++i) {
                            if (ae_modes[i] == CameraMetadata.CONTROL_AE_MODE_OFF) {
                                PrefStore.putBoolean(PrefKey.CAMERA2_EXPOSURE_SUPPORT, true);

                                // get minimum/maximum exposure time available
                                Range<Long> ex_time_range = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                                if (ex_time_range != null) {
                                    PrefStore.putLong(PrefKey.CAMERA2_EXPOSURE_MIN, ex_time_range.getLower());
                                    PrefStore.putLong(PrefKey.CAMERA2_EXPOSURE_MAX, ex_time_range.getUpper());
                                    if (!PrefStore.contains(PrefKey.CAMERA2_EXPOSURE)) {
                                        // The default exposure is the midpoint, e.g. a range of
                                        // 100000 to 200000000 ns gives 99950000 + 100000 =
                                        // 100050000.
                                        PrefStore.putLong(PrefKey.CAMERA2_EXPOSURE,
                                                ((ex_time_range.getUpper() - ex_time_range.getLower()) / 2) + ex_time_range.getLower());
                                    }
                                }

                                // get minimum/maximum ISOs available
                                Range<Integer> sensitivity_range = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                                if (sensitivity_range != null) {
                                    PrefStore.putInt(PrefKey.CAMERA2_SENSITIVITY_MIN, sensitivity_range.getLower());
                                    PrefStore.putInt(PrefKey.CAMERA2_SENSITIVITY_MAX, sensitivity_range.getUpper());
                                    if (!PrefStore.contains(PrefKey.CAMERA2_SENSITIVITY)) {
                                        // Integer midpoint, e.g. ISO 100 to 3200 gives 3100 / 2 +
                                        // 100 = 1650.
                                        PrefStore.putInt(PrefKey.CAMERA2_SENSITIVITY,
                                                ((sensitivity_range.getUpper() - sensitivity_range.getLower()) / 2) + sensitivity_range.getLower());
                                    }
                                }

                                // get max frame duration
                                Long frame_duration_max = characteristics.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
                                if (frame_duration_max != null) {
                                    PrefStore.putLong(PrefKey.CAMERA2_FRAME_DURATION_MAX, frame_duration_max);
                                    if (!PrefStore.contains(PrefKey.CAMERA2_FRAME_DURATION)) {
                                        // The default frame duration is half the maximum, e.g.
                                        // 200000000 ns gives 100000000.
                                        PrefStore.putLong(PrefKey.CAMERA2_FRAME_DURATION, frame_duration_max / 2);
                                    }
                                }
                            }
                        }
                    }
                    // The key is created, as false, only when the camera lists OIS on, and only if
                    // it does not exist yet; applyStabilization() uses it only once it is true.
                    if (!PrefStore.contains(PrefKey.CAMERA2_OPTICAL_STABILIZATION)) {
                        int[] optical = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
                        if (optical != null) {
                            for (int e : optical) {
                                if (e == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                                    PrefStore.putBoolean(PrefKey.CAMERA2_OPTICAL_STABILIZATION, false);
                                }
                            }
                        }
                    }

                    // Same rule as above for video stabilization: created as false only when
                    // supported and never overwritten here.
                    if (!PrefStore.contains(PrefKey.CAMERA2_VIDEO_STABILIZATION)) {
                        int[] video = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
                        if (video != null) {
                            for (int e : video) {
                                if (e == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                                    PrefStore.putBoolean(PrefKey.CAMERA2_VIDEO_STABILIZATION, false);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("IntCamera2", "~Settings", e);
                }
            }

            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Thrown so the catch below reports it as a failed open and returns null.
            if (map == null) {
                throw new Exception("SCALER_STREAM_CONFIGURATION_MAP");
            }

            final List<Size> previewSizes = CameraUtils.getPreviewSizes(characteristics, map);

            previewSize = CameraSizes.chooseApi21Size(optionsSelector, previewSizes);

            // Each range is scaled by 1000 and pushed to the front, so fpsList holds them in
            // reverse order; e.g. [15, 30] becomes {15000, 30000}.
            Range[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            LinkedList<int[]> fpsList = new LinkedList<>();
            if (ranges != null) {
                for (Range range : ranges) {
                    fpsList.addFirst(new int[] {((int) range.getLower() * 1000), ((int) range.getUpper() * 1000)});
                }
            }

            // The result is read as a {min, max} pair in applyRequestSettings().
            fpsRanges = CameraSizes.getBestFpsRange(fpsList, optionsSelector.getFrameRate());

            // Opening is asynchronous; DeviceStateCallback receives the device or the error later
            // on the host's handler.
            mgr.openCamera(cameras[cid], new DeviceStateCallback(), host.getHandler());
            return previewSize;
        } catch (Exception e) {
            host.logFatalCause("IntCamera2", "Failed to open camera", e);
            return null;
        }
    }

    /**
     * Only after onConfigured do captureSession and requestBuilder exist, so the flash, focus and
     * settings methods depend on it.
     */
    private class SessionStateCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            if (!active) return;
            captureSession = session;
            try {
                // A new builder from the record template per configured session, so a FLASH_MODE
                // or AF trigger set on an earlier builder does not carry over.
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                applyRequestSettings();
                // Focus is applied after the exposure settings, on the same builder.
                CameraUtils.applyAutoFocus(characteristics, requestBuilder);

                // Targets the Surface made in startSession(), the only output of the session.
                requestBuilder.addTarget(surface);

                session.setRepeatingRequest(requestBuilder.build(), new CaptureListener(), host.getHandler());
            } catch (Exception e) {
                host.logFatal("IntCamera2", "Failed to start capture request");
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            if (!active) return;
            // The failed session is closed and the host is told; captureSession is left as it was.
            session.close();
            host.logFatal("IntCamera2", "Failed to configure capture session");
        }
    }

    /**
     * Reports each failed frame's reason to the host; it holds no state, so a fresh one per
     * request is equivalent.
     */
    private class CaptureListener extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                    CaptureFailure failure) {
            if (!active) return;
            host.logInfo("IntCamera2", "Capture failed: " + failure.getReason());
        }
    }

    /**
     * Completes the open begun in getResolution(); both onError and onDisconnected are reported as
     * fatal while active.
     */
    private class DeviceStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            // A device that opens after close() is closed at once, so it is not held.
            if (!active) {
                camera.close();
                return;
            }
            cameraDevice = camera;

            // Returns early if the texture has not arrived; setPreviewTexture() then starts the
            // session.
            startSession();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            if (!active) return;
            host.logFatal("IntCamera2", CameraUtils.describeCameraError(error));
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            if (!active) return;
            host.logFatal("IntCamera2", "Camera disconnected / evicted.");
        }
    }
}
