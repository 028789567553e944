/*
 * Maps CameraController calls onto a UsbCameraConnection. Texture, close and release calls go to
 * the connection, while selectCamera and start/stop preview do nothing. Autofocus is switched on
 * in configure only when the options ask for a barcode autofocus area, and off in takePicture.
 */
package usb.camera;

import android.graphics.SurfaceTexture;

import app.camera.CameraController;
import app.camera.options.CameraOptions;

import camera.render.Size2;

public class CameraCallbackAdapter implements CameraController {
    private UsbCameraConnection connection;
    private CameraOptions renderer;

    public CameraCallbackAdapter(UsbCameraConnection connection, CameraOptions renderer) {
        this.connection = connection;
        this.renderer = renderer;
    }

    @Override
    public void takePicture() {
        connection.setAutoFocus(false);
    }

    @Override
    public void configure(int width, int height, boolean captureMode, int videoStabilization) {
        if(renderer.isBarcodeAutofocusArea())
            connection.setAutoFocus(true);
    }

    @Override
    public void selectCamera(int cameraId) {

    }

    @Override
    public void startPreview() {

    }

    @Override
    public void stopPreview() {

    }

    @Override
    public void close() {
        connection.unbindPreview();
    }

    @Override
    public void setPreviewTexture(SurfaceTexture surface, SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener) {
        connection.setPreviewTexture(surface, onFrameAvailableListener);
    }

    @Override
    public void release() {
        // Only stops the preview; close also drops the renderer and texture through unbindPreview.
        connection.stopPreview();
    }

    @Override
    public Size2 getResolution() {
        // Hands the options to the connection, which may open the camera and start its preview,
        // and always returns null.
        connection.setRenderer(renderer);
        return null;
    }
}
