package camera.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.core.EventDispatcher;
import app.core.EventType;

/**
 * Sends an event with photos of the stream: ACTtoRND_SEND_EVENT_AND_PHOTO's params go out as an
 * "event" record with a JPEG of the next frame drawn, and again with each of the photo settings'
 * repeats. Without event photos the params go out alone at once.
 */
public class PhotoTaker {

    private final CameraOptions options;
    private final EventDispatcher controlHost;
    private HashMap<String, Object> pendingParams;
    private int photosLeft;
    private long nextPhotoMillis;

    public PhotoTaker(CameraOptions options, EventDispatcher controlHost) {
        this.options = options;
        this.controlHost = controlHost;
    }

    @SuppressWarnings("unchecked")
    public synchronized void setPendingCall(Object[] args) {
        HashMap<String, Object> params = (HashMap<String, Object>) args[0];
        if (!options.isPhotoEnabled()) {
            controlHost.post("PhotoTaker", EventType.ACTtoSRV_SEND_COMMAND, "event", params);
            return;
        }
        pendingParams = params;
        photosLeft = 1 + CameraOptions.getPhotoRepeatCount();
        nextPhotoMillis = System.currentTimeMillis();
    }

    public synchronized void unregister() {
        pendingParams = null;
    }

    /**
     * Reads the frame just drawn, width by height pixels, when a photo is due. GL thread only.
     */
    public synchronized void captureFrame(int width, int height) {
        if (pendingParams == null || System.currentTimeMillis() < nextPhotoMillis)
            return;
        try {
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            photo.copyPixelsFromBuffer(pixels);
            if (options.getPhotoWidth() > 0 && options.getPhotoHeight() > 0)
                photo = Bitmap.createScaledBitmap(photo, options.getPhotoWidth(), options.getPhotoHeight(), true);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, CameraOptions.getPhotoEventJpegQuality(), jpeg);
            controlHost.post("PhotoTaker", EventType.ACTtoSRV_SEND_COMMAND, "event", pendingParams, jpeg.toByteArray());
        } catch (Exception e) {
            AppLogger.error("PhotoTaker", "capture", e);
        }
        nextPhotoMillis += CameraOptions.getPhotoRepeatInterval();
        if (--photosLeft <= 0)
            pendingParams = null;
    }
}
