/*
 * Wraps one fixed-size RGBA texture attached to its own GL framebuffer, plus the timestamp and
 * rotation of the frame copied into it. The constructor allocates both objects, bind() makes the
 * framebuffer the render target, and capture() copies the bound framebuffer's lower-left width by
 * height region into the texture and then unbinds, so bind must precede drawing and capture.
 * FrameBuffer sets timestamp and rotation after each capture; GL failures are logged rather than
 * thrown.
 */
package face.pixelation;

import android.opengl.GLES20;

import app.common.AppLogger;
import gl.GlError;

/**
 * Frame buffer used to store rendering textures.
 */

public class TextureFrameBuffer {

    private int width;
    private int height;
    /**
     * GL object names; they stay 0 if the constructor fails before generating them.
     */
    private int texture, framebuffer;
    private long timestamp;
    private int rotation;

    public TextureFrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        try {
            texture = createTexture(GLES20.GL_TEXTURE_2D);

            int[] fbos = new int[1];
            GLES20.glGenFramebuffers(1, fbos, 0);
            framebuffer = fbos[0];

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Null data allocates width by height RGBA storage of undefined content, filled later
            // by capture.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height,
                    0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            );
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            // Attaching the texture as color attachment 0 makes drawing into this framebuffer
            // write into the texture.
            GLES20.glFramebufferTexture2D(
                    GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0
            );


            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            // The exception is caught below and only logged, so the caller still gets an object
            // whose framebuffer may be unusable.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
                throw new IllegalStateException("Framebuffer not complete, status: " + status);

            // Framebuffer 0 is restored so construction does not redirect the caller's rendering.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GlError.check("GLTextureFrameBuffer");

        } catch (Exception e) {
            AppLogger.error("GLTextureFrameBuffer", "~GLTextureFrameBuffer", e);
        }
    }

    private static int createTexture(int target) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        int ret = texture[0];
        GLES20.glBindTexture(target, ret);
        // These parameters apply to the texture bound just above, which stays bound on return.
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlError.check("generateTexture");
        return ret;
    }


    /**
     * Binds the rendering frame buffer
     */

    public void bind() {
        try {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GlError.check("glBindFramebuffer");
        } catch (Exception e) {
            AppLogger.error("GLTextureFrameBuffer", "~bindBuffer", e);
        }
    }

    /**
     * Load a frame buffer into color texture
     */

    public void capture() {
        try {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(
                    GLES20.GL_TEXTURE_2D, texture
            );
            // Copies from whichever framebuffer is bound, starting at 0,0; after bind() that is
            // this object's own framebuffer. The copy also redefines the texture's storage at
            // width by height.
            GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                    GLES20.GL_RGBA, 0, 0, width, height, 0
            );
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Leaves framebuffer 0 bound, so rendering after capture goes to the default
            // framebuffer.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GlError.check("captureBuffer");
        } catch (Exception e) {
            AppLogger.error("GLTextureFrameBuffer", "~captureBuffer", e);
        }
    }

    /**
     * Returns the rotation of this buffer image
     */

    public int getRotation() {
        return rotation;
    }

    /**
     * Returns the texture for this frame
     */

    public int getTexture() {
        return texture;
    }

    /**
     * Returns the timestamp of the projection used as source for the frame
     */

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Release video resources.
     */

    public void release() {
        try {
            // The fields keep the deleted names, so the object must not be used after this call.
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
        } catch (Exception e) {
            AppLogger.error("GLTextureFrameBuffer", "~release", e);
        }
    }

    /**
     * Sets the rotation of this buffer image
     */

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Sets the timestamp of the projection being captured to this frame buffer
     */

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
