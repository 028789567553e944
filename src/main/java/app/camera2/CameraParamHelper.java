/*
 * Static helpers that change legacy Camera.Parameters for focus, metering and zoom. Each setter
 * first checks that the device reports support. It then, through rememberParam, stores the
 * parameter's current raw value in the caller's map before overwriting it, so the caller can later
 * restore it. buildFocusAreas turns preview-pixel measures into a single weighted rectangle in the
 * driver's area space.
 */
package app.camera2;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"deprecation", "unused"})
public class CameraParamHelper {

    // Camera areas use a -1000..1000 coordinate space
    public static List<Camera.Area> buildFocusAreas(int orientation, int touchY, int previewWidth, int previewHeight,
            boolean swapDims, int previewWidth2) {
        // Without swapDims, the rectangle is centred on the origin, with orientation and touchY
        // giving the half-width and half-height in preview pixels: 320 and 180 on a 1280x720
        // preview give -250,-250,250,250. With swapDims, previewWidth2 sets the left edge and
        // touchY the width, both scaled over previewWidth into 2000 units, and orientation sets
        // the half-height over previewHeight: 320, 640 and 360 on 1280x720 give -500,-500,500,500.
        // Integer division truncates, and a zero width or height throws ArithmeticException.
        Rect r;
        if (!swapDims) {
            int x = orientation * 1000 / previewWidth;
            int y = touchY * 1000 / previewHeight;
            r = new Rect(-x, -y, x, y);
        } else {
            int x = previewWidth2 * 2000 / previewWidth;
            int y = touchY * 2000 / previewWidth;
            int z = orientation * 1000 / previewHeight;
            r = new Rect(x - 1000, -z, y - 1000 + x, z);
        }
        // Clamps each edge into the driver's range, so oversized measures still give a valid area.
        if (r.top < -1000) r.top = -1000;
        if (r.bottom > 1000) r.bottom = 1000;
        if (r.left < -1000) r.left = -1000;
        if (r.right > 1000) r.right = 1000;
        return Collections.singletonList(new Camera.Area(r, 1));
    }

    // Returns the first preferred value the device lists, so the order of preferredValues sets
    // priority. It returns null when the list is null or contains none of them.
    private static String firstSupported(Collection<String> values, String... preferredValues) {
        if (values != null) {
            for (String preferredValue : preferredValues) {
                if (values.contains(preferredValue)) {
                    return preferredValue;
                }
            }
        }
        return null;
    }

    // Maps a zoom ratio in hundredths to the zoom index with the closest ratio: ratios 100, 150,
    // 200 with desired 170 give index 1, and ties keep the lower index. Returns null unless the
    // device reports exactly one ratio per index from 0 to getMaxZoom.
    private static Integer findNearestZoom(Camera.Parameters params, int desiredZoom) {
        List<Integer> ratios = params.getZoomRatios();
        int maxZoom = params.getMaxZoom() + 1;
        if (ratios == null || ratios.isEmpty() || ratios.size() != maxZoom) {
            return null;
        }
        int bestIndex = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < ratios.size(); ++i) {
            int value = ratios.get(i);
            int dist = Math.abs(value - desiredZoom);
            if (dist < bestDistance) {
                bestIndex = i;
                bestDistance = dist;
            }
        }
        return bestIndex;
    }

    public static void setContinuousFocus(Camera.Parameters params) {
        // Prefers continuous video focus and falls back to auto; setFocusMode is skipped when the
        // mode is already current or neither is supported.
        String value = firstSupported(params.getSupportedFocusModes(),
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Camera.Parameters.FOCUS_MODE_AUTO);
        if (value != null && !value.equals(params.getFocusMode())) {
            params.setFocusMode(value);
        }
    }

    private static void rememberParam(Camera.Parameters params, String key, HashMap<String, String> store) {
        // Keeps only the first value per key, so the map holds the original across repeated
        // overrides; a null store disables recording.
        if (store != null && !store.containsKey(key)) {
            store.put(key, params.get(key));
        }
    }

    public static void setFocusAreas(Camera.Parameters params, List<Camera.Area> value, HashMap<String, String> store) {
        // Devices reporting zero supported areas are left untouched and nothing is recorded;
        // setMeteringAreas follows the same rule.
        if (params.getMaxNumFocusAreas() > 0) {
            rememberParam(params, "focus-areas", store);
            params.setFocusAreas(value);
        }
    }

    public static void setAutoFocusMode(Camera.Parameters params) {
        String mode = firstSupported(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO);
        if (mode != null && !mode.equals(params.getFocusMode())) {
            params.setFocusMode(mode);
        }
    }

    public static void setMeteringAreas(Camera.Parameters params, List<Camera.Area> value, HashMap<String, String> store) {
        if (params.getMaxNumMeteringAreas() > 0) {
            rememberParam(params, "metering-areas", store);
            params.setMeteringAreas(value);
        }
    }

    public static void setZoomLevel(Camera.Parameters params, int config, HashMap<String, String> store) {
        if (params.isZoomSupported()) {
            Integer chosenZoom = findNearestZoom(params, config);
            if (chosenZoom != null) {
                int oldZoom = params.getZoom();
                // Zoom is recorded and changed only when the nearest index differs from the
                // current one.
                if (oldZoom != chosenZoom) {
                    rememberParam(params, "zoom", store);
                    params.setZoom(chosenZoom);
                }
            }
        }
    }
}
