/*
 * Turns a pending OpenGL ES error into a RuntimeException that names the operation and gives the
 * error code in hex.
 */
package gl;

import android.opengl.GLES20;

public class GlError {

    /**
     * Throws when the last GL call failed.
     */
    public static void check(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
    }
}
