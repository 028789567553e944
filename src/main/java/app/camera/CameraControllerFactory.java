/*
 * Picks a CameraController implementation from the options and a stored preference. A camera id of
 * -1 selects the USB path. That path shares one lazily created UsbCameraConnection across every
 * adapter this factory returns. Any other id uses the CAMERA2_API preference to choose between
 * CameraPreview2 and Camera1Controller. release() frees the shared connection only if one was ever
 * made.
 */
package app.camera;

import android.os.Build;

import app.camera.options.CameraOptions;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import camera2.CameraPreview2;
import usb.camera.CameraCallbackAdapter;
import usb.camera.UsbCameraConnection;

public class CameraControllerFactory {

	private EventDispatcher serviceChannel;
	private EventDispatcher uiChannel;
	private UsbCameraConnection connection = null;

	public CameraControllerFactory(EventDispatcher serviceChannel, EventDispatcher uiChannel) {
		this.serviceChannel = serviceChannel;
		this.uiChannel = uiChannel;
	}

	public CameraController createCamera(CameraOptions options) {
		// -1 means the USB camera; the connection is built on first use and reused by later
		// adapters.
		if (options.getCameraId() == -1) {
			if (connection == null) {
				connection = new UsbCameraConnection(
						serviceChannel, uiChannel);
			}
			return new CameraCallbackAdapter(connection, options);
		}

		if (PrefStore.getBoolean(PrefKey.CAMERA2_API)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return new CameraPreview2(serviceChannel, options);//create preview2

			} else {
				// Camera2 preferred below Lollipop yields null, so callers must handle a missing
				// controller.
				return null;
			}
		} else {
			return new app.camera2.Camera1Controller(serviceChannel, options);//create preview
		}

	}

	/**
	 * Ignores the camera id and always returns a USB adapter over the shared connection.
	 */
	public CameraController createFallbackCamera(CameraOptions options) {
		if (connection == null) {
			connection = new UsbCameraConnection(
					serviceChannel, uiChannel);
		}
		return new CameraCallbackAdapter(connection, options);
	}

	public void release() {
		if (connection != null) {
			connection.release();
		}
	}
}
