/*
 * Lists a UVC camera's supported preview sizes as Size2 values for size selection, with a fallback
 * so the list is never empty.
 */
package usb.camera;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import camera.render.Size2;

import java.util.LinkedList;
import java.util.List;

public class UvcCameraUtils {
    public static String getCameraName(UVCCamera camera) {
        return "";
    }

    /**
     * Queries frame type 6 when a frame format is set, otherwise 4. An empty result for 6 retries
     * with 4, and if nothing remains a single 640x480 entry is returned.
     */
    public static LinkedList<Size2> getPreviewSizes(UVCCamera usbcam) {
        int frameType = usbcam.mCurrentFrameFormat > 0 ? 6 : 4;
        List<Size> sizes = UVCCamera.getSupportedSize(frameType, usbcam.mSupportedSize);
        if(sizes.size() == 0 && (frameType == 6))
                sizes = UVCCamera.getSupportedSize(4, usbcam.mSupportedSize);
        if(sizes.size() == 0)
            sizes.add(new Size(0, 0, 0, 640, 480));
        LinkedList<Size2> result = new LinkedList<>();
        for (Size sz : sizes) {
            result.add(new Size2(sz.width, sz.height));
        }
        return result;
    }

}
