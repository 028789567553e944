/*
 * Declares the operations each camera backend returned by CameraControllerFactory provides:
 * sizing, preview texture binding, preview start and stop, capture, camera selection and release.
 */
package app.camera;

import android.graphics.SurfaceTexture;

import camera.render.Size2;

public interface CameraController {

	void configure(int width, int height, boolean flag, int option);

	void close();

	void takePicture();

	void startPreview();

	void stopPreview();

	void release();

	void setPreviewTexture(SurfaceTexture texture, SurfaceTexture.OnFrameAvailableListener listener);

	Size2 getResolution();

	void selectCamera(int id);
}
