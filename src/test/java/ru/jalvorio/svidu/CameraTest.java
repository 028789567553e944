package ru.jalvorio.svidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View.MeasureSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import app.camera.options.CameraOptions;
import app.common.PrefKey;
import app.common.PrefStore;
import app.controls.CameraGlView;
import app.event.EventDialog;
import app.h264.H264ParamCodec;
import ru.jalvorio.svidu.ui.MainActivity;

/**
 * The phone's cameras in the stream, after login to the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private AppHost host;
    private MainActivity activity;
    private StandIn media;

    private void logIn() throws Exception {
        host = new AppHost(RuntimeEnvironment.getApplication());
        activity = host.logInToStandIns("--events", "[\"Fire\",\"Theft\"]");
        media = host.media;
        assertTrue(media.waitFor("authorized", 10000));
    }

    @After
    public void end() {
        if (host != null)
            host.close();
    }

    private void switchCamera(int expected) throws Exception {
        activity.findViewById(R.id.switchCameraButtonId).performClick();
        // The stored camera is read with -1 as its default, so an unset preference counts as -1.
        assertTrue(AppHost.runUntil(10000, () -> PrefStore.getInt(PrefKey.CAMERA, -1) == expected));
    }

    @Test
    public void switchingCyclesTheCamerasAndReopensThem() throws Exception {
        logIn();
        // The clicks go to 0, then 1, then back to -1; cameras 0 and 1 must also be opened.
        switchCamera(0);
        assertTrue(AppHost.runUntil(10000, () -> ShadowCamera.getLastOpenedCameraId() == 0));
        // No USB camera is plugged in, which the switch reports.
        assertTrue(AppHost.runUntil(10000, () -> activity.getString(R.string.usb_camera_disconnected)
                .equals(((android.widget.TextView) activity.findViewById(R.id.textViewAlarmId)).getText().toString())));
        switchCamera(1);
        assertTrue(AppHost.runUntil(10000, () -> ShadowCamera.getLastOpenedCameraId() == 1));
        switchCamera(-1);
    }

    @Test
    public void theFlashReachesTheCamera() throws Exception {
        logIn();
        switchCamera(0);
        assertTrue(AppHost.runUntil(10000, () -> ShadowCamera.getLastOpenedCameraId() == 0));
        activity.findViewById(R.id.flashlightButtonId).performClick();
        assertTrue(AppHost.runUntil(10000, () -> Camera.Parameters.FLASH_MODE_TORCH.equals(HostCamera.flashMode)));
    }

    @Test
    public void anEventPhotoLeavesAsAFormat4RecordWithData() throws Exception {
        logIn();
        // Photos are enabled after login and before the event is picked.
        PrefStore.putBooleanNow(PrefKey.PHOTO_ENABLE, true);
        switchCamera(0);
        activity.findViewById(R.id.eventButtonId).performClick();
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, EventDialog.class)));
        AppHost.clickText(activity, EventDialog.class, "Fire");
        // Expects a format 4 record with flags 0x10 whose JSON names the picked event.
        assertTrue(AppHost.runUntil(15000, () -> media.printed("format 4 flags 0x10") && media.printed("\"event\":\"Fire\"")));
    }

    @Test
    public void motionJpegFramesReachTrack3AndTheMediaServer() throws Exception {
        // Set before login, so JPEG encoding is on from the start.
        PrefStore.putBooleanNow(PrefKey.ENCODER_JPEG_ENABLE, true);
        logIn();
        switchCamera(0);
        assertTrue(AppHost.runUntil(15000, () -> media.printed("format 3 flags 0x20")));
    }

    @Test
    public void framesStillReachTheStreamThroughFacePixelation() throws Exception {
        PrefStore.putBooleanNow(PrefKey.ENCODER_JPEG_ENABLE, true);
        // Same expectation as the test above, with face pixelation also turned on.
        PrefStore.putBooleanNow(PrefKey.FACES_PIXELATION_ENABLE, true);
        logIn();
        switchCamera(0);
        assertTrue(AppHost.runUntil(15000, () -> media.printed("format 3 flags 0x20")));
    }

    @Test
    public void aPortraitPreviewFitsABoxLessTallThanItself() {
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.grantAll();
        CameraGlView preview = new CameraGlView(host.launch(), 0.75f, true, new CameraOptions());
        // In an exact 900 by 1000 box, the height of 1000 is kept and the width becomes 1000 ×
        // 0.75 = 750, which fits within the 900 available.
        preview.measure(MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        assertEquals(750, preview.getMeasuredWidth());
        assertEquals(1000, preview.getMeasuredHeight());
    }

    @Test
    public void h264ParamsRoundTrip() {
        byte[] pps = {0x68, 1, 2}, sps = {0x67, 3, 4, 5};
        // The two arrays are encoded together and decoded back in the same order.
        byte[][] params = H264ParamCodec.decodeParams(H264ParamCodec.encodeParams(new byte[][]{pps, sps}));
        assertArrayEquals(pps, params[0]);
        assertArrayEquals(sps, params[1]);
    }
}
