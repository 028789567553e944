/*
 * Stand-in for the UVC camera library's camera (see USBMonitor). With no USB bus behind it, an
 * opened camera offers the sizes in mSupportedSize ("WxH,WxH...") and previews nothing.
 */
package com.serenegiant.usb;

import android.graphics.SurfaceTexture;

import java.util.ArrayList;
import java.util.List;

public class UVCCamera {

    public int mCurrentFrameFormat = 0;
    public String mSupportedSize = "";

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
    }

    public void setPreviewSize(int width, int height, int minFps, int maxFps, int mode, float bandwidth) {
    }

    public void setButtonCallback(IButtonCallback callback) {
    }

    public void setStatusCallback(Object callback) {
    }

    public void setPreviewTexture(SurfaceTexture texture) {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void destroy() {
    }

    /**
     * Reads a plain list such as "640x480,1280x720", giving indices 0 and 1, whereas the library
     * parses a JSON description of formats.
     */
    public static List<Size> getSupportedSize(int frameType, String supported) {
        List<Size> sizes = new ArrayList<>();
        if (supported != null)
            for (String size : supported.split(",")) {
                String[] wh = size.trim().split("x");
                if (wh.length == 2)
                    sizes.add(new Size(frameType, frameType, sizes.size(), Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
            }
        return sizes;
    }
}
