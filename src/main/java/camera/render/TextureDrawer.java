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
     * Samples only the region of the target's texture, in the target's pixels, with spriteSize
     * pixels a block; a rotated region swaps its axes.
     */
    public void drawRegion(TextureDrawer target, float x, float y, float w, float h, float spriteSize, boolean rotated) {
        float tw = target.getWidth(), th = target.getHeight();
        float x0 = x / tw, y0 = y / th, x1 = (x + w) / tw, y1 = (y + h) / th;
        float[] region = rotated ? new float[]{x0, y1, x0, y0, x1, y1, x1, y0} : new float[]{x0, y0, x1, y0, x0, y1, x1, y1};
        texCoords.put(region).position(0);
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int blocksX = Math.max(1, (int) (w / Math.max(1, spriteSize))), blocksY = Math.max(1, (int) (h / Math.max(1, spriteSize)));
        GLES20.glViewport((int) (viewport[2] * x0), (int) (viewport[3] * y0), blocksX, blocksY);
    }

    public void draw() {
        GlUtil p = getProgram();
        int id = p.getProgramId();
        GLES20.glUseProgram(id);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(p.getGlTarget(), p.getTextureId());
        if (p.getTarget() == GlUtil.Target.TEXTURE_PIXEL) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        }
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
        int position = GLES20.glGetAttribLocation(id, "aPosition"), texCoord = GLES20.glGetAttribLocation(id, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        texCoords.put(FULL_REGION).position(0);
    }

    public void release() {
        if (ownProgram && program != null)
            program.release();
        program = null;
    }
}
