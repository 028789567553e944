package camera.render;

import android.graphics.SurfaceTexture;

/**
 * A camera's SurfaceTexture that the renderer's context and each preview's context take in turn:
 * attach binds it to the caller's texture and latches the newest frame, detach frees it for the
 * next. Callers hold its lock around the pair.
 */
public class SharedSurfaceTexture implements SurfaceTexture.OnFrameAvailableListener {

    private final SurfaceTexture surfaceTexture;
    private volatile boolean frameReady;
    private SurfaceTexture.OnFrameAvailableListener listener;

    public SharedSurfaceTexture(int textureId) {
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.detachFromGLContext();
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    public void setListener(SurfaceTexture.OnFrameAvailableListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        frameReady = true;
        if (listener != null)
            listener.onFrameAvailable(texture);
    }

    public boolean isFrameReady() {
        return frameReady;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void attach(int textureId) {
        surfaceTexture.attachToGLContext(textureId);
        surfaceTexture.updateTexImage();
    }

    public void detach() {
        surfaceTexture.detachFromGLContext();
    }

    public void release() {
        surfaceTexture.release();
    }
}
