/*
 * Chooses camera preview resolutions and frame-rate ranges from what a device reports. The last
 * lists seen are cached in static fields for later readers. Legacy Camera.Size and camera2 Size
 * lists are converted to Size2 and passed through the same selection. That selection records the
 * choice in CameraOptions and DebugInfo. Frame-rate ranges are int pairs scaled by 1000, as
 * Android reports them.
 */
package app.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.util.Size;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.camera.options.CameraOptions;
import app.core.AppDefaults;
import app.debug.DebugInfo;
import camera.render.Size2;

public class CameraSizes {

	/**
	 * Shared static cache: reset() clears both fields, and the getters return null until a chooser
	 * or setter fills them.
	 */
	private static LinkedList<Size2> cachedPreviewSizes;
	private static List<int[]> cachedFpsRanges;


	public static void reset() {
		cachedPreviewSizes = null;
		cachedFpsRanges = null;
	}


	/**
	 * Picks the range whose two ends are nearest the target by summed absolute distance. Only a
	 * strictly smaller distance replaces the best, so ties keep the earlier range. Example: target
	 * 30 becomes 30000; [15000,30000] scores 15000, and [30000,30000] scores 0 and wins. This also
	 * overwrites cachedFpsRanges.
	 */
	private static int[] findClosestFpsRange(List<int[]> ranges, int targetFpsDiv) {
		cachedFpsRanges = ranges;
		int[] bestArray = null;
		int range = Integer.MAX_VALUE;
		int targetFps = targetFpsDiv * 1000;
		Iterator iter = ranges.iterator();

		while (true) {
			int[] arr;
			do {
				if (!iter.hasNext()) {
					if (bestArray == null) {
						// An empty list falls back to a fixed 15 fps range.
						return new int[]{15000, 15000};
					}

					return bestArray;
				}

				arr = (int[]) iter.next();
			} while (range <= Math.abs(arr[0] - targetFps) + Math.abs(arr[1] - targetFps));

			bestArray = arr;
			range = Math.abs(arr[0] - targetFps) + Math.abs(arr[1] - targetFps);
		}
	}

	public static int[] getBestFpsRange(List<int[]> ranges, int targetFps) {
		cachedFpsRanges = ranges;
		return findClosestFpsRange(ranges, targetFps);
	}

	public static int getBestFps(List<int[]> ranges, int targetFps) {
		int[] rr = findClosestFpsRange(ranges, targetFps);
		// Midpoint in whole fps using integer division: [24000,30000] gives 54000/1000 = 54, then
		// 54/2 = 27.
		return (rr[0] + rr[1]) / 1000 / 2;
	}

	// prefers the size with the same aspect ratio, falls back to the closest area
	private static Size2 findBestPreviewSize(LinkedList<Size2> widths, long width, long height) {
		Size2 bestSize = null;
		int div = 10;
		// The ratio is compared as the integer width*10/height, so 1920x1080 and 1280x720 both
		// give 17 and match, while 640x480 gives 13.
		int ratio = (int) (width * (long) div / height);
		long diff = Long.MAX_VALUE;
		Iterator iter = widths.iterator();

		while (true) {
			Size2 size;
			long t;
			do {
				do {
					if (!iter.hasNext()) {
						// No size shared the ratio, so a second pass ranks every size by area
						// difference alone.
						if (bestSize == null) {
							diff = Long.MAX_VALUE;
							iter = widths.iterator();

							while (iter.hasNext()) {
								size = (Size2) iter.next();
								t = Math.abs(size.width * size.height - width * height);
								if (diff > t) {
									bestSize = size;
									diff = t;
								}
							}
						}

						if (bestSize == null) {
							// Only an empty list reaches here, and the requested size itself is
							// echoed back.
							return new Size2((int) width, (int) height);
						}

						return bestSize;
					}

					size = (Size2) iter.next();
					// Area distance from the request. Among same-ratio sizes only a strictly
					// smaller distance replaces the best, so the first of equals is kept.
					t = Math.abs(size.width * size.height - width * height);
				} while (ratio != div * size.width / size.height);

			} while (diff <= t);

			bestSize = size;
			diff = t;
		}
	}

	/**
	 * In photo mode, explicit photo dimensions drive the search. Without them, the preview size is
	 * scaled by 100. The target area then exceeds every real size, so the largest same-ratio size
	 * wins.
	 */
	private static Size2 chooseSize(LinkedList<Size2> sizes, CameraOptions props) {
		Size2 result = null;
		if (props.isPhotoEnabled()) {
			if (props.getPhotoWidth() > 0 && props.getPhotoHeight() > 0) {
				result = findBestPreviewSize(sizes, props.getPhotoWidth(), props.getPhotoHeight());
			} else {
				int factor = 100;
				result = findBestPreviewSize(sizes, props.getPreviewWidthRaw() * factor, props.getPreviewHeight() * factor);
				// A width equal to the scaled request happens when the empty-list path echoed it
				// back, so the unscaled preview size is substituted.
				if (result.width == props.getPreviewWidthRaw() * factor) {
					result = new Size2(props.getPreviewWidthRaw(), props.getPreviewHeight());
				}
			}
		}

		// findBestPreviewSize never returns null, so this runs only when photo mode is off.
		if (result == null) {
			result = findBestPreviewSize(sizes, props.getPreviewWidthRaw(), props.getPreviewHeight());
		}
		return result;
	}

	/**
	 * Caches the list, writes the choice into the options and reports it to DebugInfo;
	 * chooseSizeFromList skips all three side effects.
	 */
	private static Size2 chooseAndStoreSize(CameraOptions props, LinkedList<Size2> sizes) {
		cachedPreviewSizes = sizes;
		Size2 size = chooseSize(cachedPreviewSizes, props);

		props.selectResolution(size);

		Size2 result = (Size2) size;
		DebugInfo.setCameraResolution(result.width, result.height);

		return result;
	}

	public static Size2 chooseLegacySize(CameraOptions props, List<Camera.Size> allSizes) {
		LinkedList<Size2> sizes = new LinkedList<Size2>();
		Iterator iter = allSizes.iterator();

		while (iter.hasNext()) {
			Camera.Size size = (Camera.Size) iter.next();
			sizes.add(new Size2(size.width, size.height));
		}

		return chooseAndStoreSize(props, sizes);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Size2 chooseApi21Size(CameraOptions props, List<Size> allSizes) {
		LinkedList<Size2> sizes = new LinkedList<Size2>();
		Iterator iter = allSizes.iterator();

		while (iter.hasNext()) {
			Size size = (Size) iter.next();
			sizes.add(new Size2(size.getWidth(), size.getHeight()));
		}

		return chooseAndStoreSize(props, sizes);
	}

	public static Size2 chooseSizeFromList(CameraOptions props, LinkedList<Size2> sizes) {
		return chooseSize(sizes, props);
	}

	public static List<int[]> getFpsRanges() {
		return cachedFpsRanges;
	}

	public static LinkedList<Size2> getPreviewSizes() {
		return cachedPreviewSizes;
	}


	/**
	 * Builds one fixed range per default rate, e.g. 25 becomes [25000,25000], in the scaled units
	 * the chooser expects.
	 */
	public static List<int[]> defaultFpsRanges() {
		List<int[]> r = new LinkedList<>();
		for (int i : AppDefaults.frameRates) {
			int[] e = new int[2];
			e[0] = e[1] = i * 1000;
			r.add(e);
		}
		return r;
	}


	public static void setFpsRanges(List<int[]> fpsRanges) {
		cachedFpsRanges = fpsRanges;
	}

	public static void setPreviewSizes(LinkedList<Size2> previewSizes) {
		cachedPreviewSizes = previewSizes;
	}
}
