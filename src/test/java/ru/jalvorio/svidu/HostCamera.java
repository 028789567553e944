/*
 * Replaces android.hardware.Camera under Robolectric. setPreviewTexture keeps the texture, and
 * startPreview starts a timer that raises that texture's frame event through SurfaceTexture's
 * static postEventFromNative; stopPreview or release cancels the timer. flashMode and previewing
 * are static, so every camera instance shares them with the test thread that polls them, and
 * install resets both. install must run before the app looks for cameras. It registers two cameras
 * with the CameraManager shadow and the same two with ShadowCamera's legacy list, back as id 0 and
 * front as id 1 in both.
 */
package ru.jalvorio.svidu;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The phone's camera, as Robolectric's ShadowCamera plays it, that also delivers frames to its
 * preview texture while previewing, 30 a second, as a camera does from native code. The frames
 * hold no picture: Robolectric's GL draws nothing.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

    /**
     * The flash mode last set on any camera: the torch as the phone shows it.
     */
    public static volatile String flashMode;

    /**
     * Whether a camera shows its preview now.
     */
    public static volatile boolean previewing;

    /**
     * Read only when startPreview runs, so a texture set later does not reach a timer that is
     * already running.
     */
    private SurfaceTexture texture;
    private Timer frames;

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        this.texture = texture;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = true;
        // postEventFromNative takes the texture as a weak reference; holding only that, the timer
        // does not keep alive a texture the app has let go.
        final WeakReference<SurfaceTexture> target = new WeakReference<>(texture);
        // previewing is already set at this check, so a preview without a texture still counts as
        // shown but gets no frames. A second startPreview while the timer runs makes no second
        // timer.
        if (frames != null || texture == null)
            return;
        frames = new Timer("HostCamera");
        // The first event comes after 33 ms, then one every 33 ms: 1000 / 33 is about 30 a second.
        // They run on the timer's own thread, not on the main looper.
        frames.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once the texture is collected, ticks post nothing, yet the timer keeps running
                // until stopPreview.
                if (target.get() != null)
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ClassParameter.from(WeakReference.class, target));
            }
        }, 33, 33);
    }

    /**
     * What a phone camera offers beside ShadowCamera's sizes and frame rates: ISO values,
     * exposure compensation and lock, video stabilization.
     */
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        // The keys are added only when iso-values is missing, so a parameter set that already has
        // them keeps its values.
        if (parameters.get("iso-values") == null) {
            parameters.set("iso-values", "auto,100,200,400");
            parameters.set("min-exposure-compensation", "-4");
            parameters.set("max-exposure-compensation", "4");
            parameters.set("exposure-compensation-step", "0.5");
            parameters.set("video-stabilization-supported", "true");
            parameters.set("auto-exposure-lock-supported", "true");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        super.setParameters(parameters);
        // Read after super.setParameters, so flashMode is the mode of the parameters just applied,
        // or null when they hold none.
        flashMode = parameters.getFlashMode();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        // A cancelled Timer takes no new tasks, so the field is cleared and the next startPreview
        // builds a fresh one.
        if (frames != null)
            frames.cancel();
        frames = null;
        previewing = false;
        super.stopPreview();
    }

    @Implementation
    @Override
    protected void release() {
        // Ends the frame timer and clears previewing before the shadow releases the camera.
        stopPreview();
        super.release();
    }

    /**
     * Gives the phone a back and a front camera, for both camera APIs: the camera2 ones offer
     * manual exposure and both stabilizations.
     */
    public static void install() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The loop index is also the camera2 id string: 0 for back, 1 for front.
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, id == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, id == 0);
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            // Two PRIVATE output sizes, 640x480 and 1280x720; the active array set below matches
            // the larger.
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
            shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
            shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
            shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON, CameraCharacteristics.CONTROL_AE_MODE_OFF});
            // Exposure times are in nanoseconds, so this is 0.1 ms to 100 ms. The 200_000_000 ns
            // maximum frame duration is 200 ms, which leaves room for the longest exposure.
            shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 100_000_000L));
            shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
            shadow.set(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION, 200_000_000L);
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 720));
            shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[]{CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON});
            shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON});
            ((ShadowCameraManager) Shadow.extract(manager)).addCamera("" + id, characteristics);
        }
        // These statics outlive a test, so a new install starts with no flash mode and no preview.
        flashMode = null;
        previewing = false;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Legacy ids 0 and 1 get the same facings as the camera2 ids.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }
}
