package camera.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import gl.GlUtil;

/**
 * Draws a texture as a quad over the current viewport, turned by the rotation in degrees,
 * optionally flipped upside down and stretched from its size to its scale. Without a program
 * of its own it draws a camera's external texture.
 */
public class TextureDrawer {

    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};
    private static final float[] FULL_REGION = {0, 0, 1, 0, 0, 1, 1, 1};

    private GlUtil program;
    private final boolean ownProgram;
    private int width = 1, height = 1, scaleWidth, scaleHeight, offsetX, offsetY;
    private boolean flipped;
    private final FloatBuffer vertices = floats(QUAD);
    private final FloatBuffer texCoords = floats(FULL_REGION);
    private float[] region;

    public TextureDrawer() {
        this(null);
    }

    public TextureDrawer(GlUtil program) {
        this.ownProgram = program == null;
        this.program = program;
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * The program, created on the GL thread at the first use.
     */
    public GlUtil getProgram() {
        if (program == null)
            program = new GlUtil(GlUtil.Target.TEXTURE_EXT);
        return program;
    }

    public void setTexture(GlUtil texture) {
        int textureId = getProgram().getTextureId(), rotation = getProgram().getRotation();
        program = texture;
        program.setTextureId(textureId);
        program.setRotation(rotation);
    }

    public void setTextureId(int textureId) {
        getProgram().setTextureId(textureId);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setScale(int width, int height) {
        scaleWidth = width;
        scaleHeight = height;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void setRotation(int rotation) {
        getProgram().setRotation(rotation);
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * Covers the region of the target, in the target's pixels with (x, y) its centre, with that
     * region of the texture in blocks of spriteSize pixels. A rotated region swaps its sides.
     */
    public void drawRegion(TextureDrawer target, float x, float y, float w, float h, float spriteSize, boolean rotated) {
        if (rotated) {
            float swap = w;
            w = h;
            h = swap;
        }
        float tw = target.getWidth(), th = target.getHeight();
        float u0 = (x - w / 2) / tw, u1 = (x + w / 2) / tw, v0 = 1 - (y + h / 2) / th, v1 = 1 - (y - h / 2) / th;
        vertices.put(new float[]{u0 * 2 - 1, v0 * 2 - 1, u1 * 2 - 1, v0 * 2 - 1, u0 * 2 - 1, v1 * 2 - 1, u1 * 2 - 1, v1 * 2 - 1}).position(0);
        texCoords.put(new float[]{u0, v0, u1, v0, u0, v1, u1, v1}).position(0);
        region = new float[]{u0, v0, u1 - u0, v1 - v0, Math.max(1, w / Math.max(1, spriteSize)), Math.max(1, h / Math.max(1, spriteSize))};
    }

    public void draw() {
        GlUtil p = getProgram();
        int id = p.getProgramId();
        GLES20.glUseProgram(id);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(p.getGlTarget(), p.getTextureId());
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        if (offsetX != 0 || offsetY != 0)
            Matrix.translateM(matrix, 0, (float) offsetX / width - 0.5f, (float) offsetY / height - 0.5f, 0);
        if (scaleWidth > 0 && scaleHeight > 0)
            Matrix.scaleM(matrix, 0, (float) scaleWidth / width, (float) scaleHeight / height, 1);
        Matrix.rotateM(matrix, 0, p.getRotation(), 0, 0, 1);
        if (flipped)
            Matrix.scaleM(matrix, 0, 1, -1, 1);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(id, "uMatrix"), 1, false, matrix, 0);
        if (region != null) {
            GLES20.glUniform2f(GLES20.glGetUniformLocation(id, "uOrigin"), region[0], region[1]);
            GLES20.glUniform2f(GLES20.glGetUniformLocation(id, "uSize"), region[2], region[3]);
            GLES20.glUniform2f(GLES20.glGetUniformLocation(id, "uBlocks"), region[4], region[5]);
        }
        int position = GLES20.glGetAttribLocation(id, "aPosition"), texCoord = GLES20.glGetAttribLocation(id, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    public void release() {
        if (ownProgram && program != null)
            program.release();
        program = null;
    }
}
