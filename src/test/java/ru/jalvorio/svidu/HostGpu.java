/*
 * glReadPixels reads the picture field once per call, so a show from the test thread while a read
 * runs on another thread never mixes two pictures in one read. Each call writes the full width by
 * height window.
 */
package ru.jalvorio.svidu;

import android.opengl.GLES20;

import com.google.zxing.common.BitMatrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * The phone's GPU, as Robolectric's ShadowGLES20 plays it, whose read-back gives what the camera
 * sees: white, or the picture shown to it, scaled to fit the window read and centred.
 */
@Implements(GLES20.class)
public class HostGpu extends ShadowGLES20 {

    private static volatile BitMatrix picture;

    /**
     * Puts a picture, black where set, before the camera; null takes it away.
     */
    public static void show(BitMatrix shown) {
        picture = shown;
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        BitMatrix shown = picture;
        // The scale is the largest whole factor that fits both sides, never below 1. A 29x29
        // picture in a 640x480 read gives min(22, 16) = 16, so it is drawn 464x464 at left 88, top
        // 8. A picture larger than the read stays at scale 1, and only its centre shows.
        int scale = shown == null ? 1 : Math.max(1, Math.min(width / shown.getWidth(), height / shown.getHeight()));
        int left = shown == null ? 0 : (width - shown.getWidth() * scale) / 2, top = shown == null ? 0 : (height - shown.getHeight() * scale) / 2;
        for (int row = 0; row < height; row++)
            for (int column = 0; column < width; column++) {
                int px = (column - left) / scale, py = (row - top) / scale;
                boolean black = shown != null && column >= left && row >= top && px < shown.getWidth() && py < shown.getHeight() && shown.get(px, py);
                int index = row * width + column;
                // Each pixel goes at its own index and is skipped if past the buffer's capacity;
                // in a ByteBuffer the int goes at index*4 in the buffer's byte order.
                if (pixels instanceof IntBuffer && index < pixels.capacity())
                    ((IntBuffer) pixels).put(index, black ? 0xff000000 : 0xffffffff);
                else if (pixels instanceof ByteBuffer && index * 4 + 3 < pixels.capacity())
                    ((ByteBuffer) pixels).putInt(index * 4, black ? 0x000000ff : 0xffffffff);
            }
    }
}
