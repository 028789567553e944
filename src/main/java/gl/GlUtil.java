/*
 * Builds one shader program per instance, choosing the fragment shader by Target, and carries a
 * rotation and a texture id for whoever draws with it; the class itself only stores and returns
 * those two. The static helpers compile and link programs, check GL errors, and create or delete
 * the external texture a SurfaceTexture fills. Every method calls GLES20, so each needs a current
 * GL context on the calling thread. release() deletes the program and leaves program at 0, so a
 * second call does nothing.
 */
package gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * A shader program that draws one kind of texture, with the rotation and texture id its drawer
 * last used, and the app's static GL helpers.
 */
public class GlUtil {

    /**
     * TEXTURE_EXT is a camera's external texture, TEXTURE_2D a plain one, TEXTURE_PIXEL a plain
     * one drawn in blocks, for pixelation.
     */
    public enum Target { TEXTURE_EXT, TEXTURE_2D, TEXTURE_PIXEL }

    /**
     * Shared by all three targets: it multiplies each position by uMatrix and passes the texture
     * coordinate through unchanged.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMatrix * aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    private static final String FRAGMENT_2D =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    /**
     * Samples the region uOrigin..uOrigin+uSize of the texture in uBlocks blocks, one colour each.
     */
    private static final String FRAGMENT_PIXEL =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform vec2 uOrigin;\n" +
            "uniform vec2 uSize;\n" +
            "uniform vec2 uBlocks;\n" +
            "void main() {\n" +
            "    vec2 t = (floor((vTexCoord - uOrigin) / uSize * uBlocks) + 0.5) / uBlocks;\n" +
            "    gl_FragColor = texture2D(sTexture, uOrigin + t * uSize);\n" +
            "}\n";

    /**
     * Needs the OES external-image extension, because a camera texture has to be sampled through
     * samplerExternalOES and not sampler2D.
     */
    private static final String FRAGMENT_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    private final Target target;
    private int program;
    private int rotation;
    /**
     * -1 means no texture has been set yet.
     */
    private int textureId = -1;

    public GlUtil(Target target) {
        this.target = target;
        // For TEXTURE_PIXEL with uOrigin (0,0), uSize (1,1) and uBlocks (4,4), a coordinate of 0.3
        // gives floor(1.2) = 1, then (1 + 0.5) / 4 = 0.375, so every coordinate from 0.25 up to
        // 0.5 samples the same point.
        program = createProgram(VERTEX_SHADER, target == Target.TEXTURE_EXT ? FRAGMENT_EXT : target == Target.TEXTURE_PIXEL ? FRAGMENT_PIXEL : FRAGMENT_2D);
    }

    public int getGlTarget() {
        // TEXTURE_PIXEL samples a plain sampler2D, so it binds to GL_TEXTURE_2D, just as
        // TEXTURE_2D does.
        return target == Target.TEXTURE_EXT ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
    }

    public int getProgramId() {
        return program;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void release() {
        // Program 0 is never passed to glDeleteProgram, so release() can be called more than once.
        if (program != 0)
            GLES20.glDeleteProgram(program);
        program = 0;
    }

    public static void checkGlError(String op) {
        GlError.check(op);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile deletes the shader and throws with the info log, so createProgram never
        // links a broken shader.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("shader: " + log);
        }
        return shader;
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        // Only glGetError is checked here; the program's link status is not queried.
        checkGlError("glLinkProgram");
        return program;
    }

    /**
     * A camera texture, for a SurfaceTexture to fill.
     */
    public static int createTexture() {
        // External textures allow only CLAMP_TO_EDGE wrapping and no mipmaps, so linear filtering
        // and edge clamping are set on the new texture.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public static void deleteTexture(int textureId) {
        // The id is wrapped in a one-element array, because glDeleteTextures takes an array of
        // ids.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}
