package ru.jalvorio.svidu;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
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
        final WeakReference<SurfaceTexture> target = new WeakReference<>(texture);
        if (frames != null || texture == null)
            return;
        frames = new Timer("HostCamera");
        frames.schedule(new TimerTask() {
            @Override
            public void run() {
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
        flashMode = parameters.getFlashMode();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        if (frames != null)
            frames.cancel();
        frames = null;
        previewing = false;
        super.stopPreview();
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    /**
     * Gives the phone a back and a front camera.
     */
    public static void install() {
        flashMode = null;
        previewing = false;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }
}
