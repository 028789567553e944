/*
 * Runs camera enumeration and camera switching on new background threads and hands results back to
 * the UI thread. Both methods read the CAMERA2_API preference to choose between the camera2 and
 * legacy query helpers. Exceptions are logged, not propagated, so after a failure the callback is
 * never called.
 */
package app.camera;

import android.app.Activity;

import java.util.LinkedList;

import app.camera.options.CaptureOptions;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import app.camera2.CameraUtils;
import camera2.CameraInfo;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import ru.jalvorio.svidu.ui.MainActivity;

public class CameraListLoader {

	public static void loadCameraList(final Activity activity, final CaptureOptions.ListCallback callback) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final LinkedList<String> names = new LinkedList<>();
					// The USB entry is always listed first, ahead of the cameras the chosen helper
					// appends.
					names.add(App.getString(R.string.usb_camera));
					if (PrefStore.getBoolean(PrefKey.CAMERA2_API)) {
						CameraInfo.listCameraNames(names);
					} else {
						CameraUtils.listCameraNames(names);
					}

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onListLoaded(names);
						}
					});
				} catch (Exception e) {
					AppLogger.error("CamerasInfo", "getCamerasList", e);
				}
			}
		});
		t.start();
	}

	public static void switchCameras(final MainActivity activity) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// An unset preference reads as -1, the USB camera, so the first switch moves
					// to camera 0.
					int selectedCam = PrefStore.getInt(PrefKey.CAMERA, -1);
					int numberOfCameras;
					if (PrefStore.getBoolean(PrefKey.CAMERA2_API)) {
						numberOfCameras = CameraInfo.getCameraCount();
					} else {
						numberOfCameras = CameraUtils.getCameraCount();
					}

					// Cycles the stored id through -1 and 0..count-1; with 2 cameras the order is
					// -1, 0, 1, -1. When no cameras are reported, nothing is changed or posted.
					if (numberOfCameras > 0) {
						selectedCam++;
						if (selectedCam >= numberOfCameras)
							selectedCam = -1;
						// Saved before the change event is posted, so the event's handler can read
						// the new id from preferences.
						PrefStore.putIntNow(PrefKey.CAMERA, selectedCam);
						activity.getServiceChannel().post("CamerasInfo", EventType.ACTtoRND_CHANGE_CAMERA);

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.releaseSurfaces();
							}
						});
					}
				} catch (Exception e) {
					AppLogger.error("CamerasInfo", "switchCameras", e);
				}
			}
		});
		t.start();
	}


}
