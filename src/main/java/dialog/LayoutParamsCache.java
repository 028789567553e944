package dialog;

import android.widget.LinearLayout;

/**
 * Creates and caches LinearLayout.LayoutParams for dialog views.
 */
public class LayoutParamsCache {
	/**
	 * Each getter builds its params on first call and returns that same instance afterwards. Views
	 * using one getter share one object, so changing its fields affects all of them.
	 */
	private LinearLayout.LayoutParams fillWidthParams;
	private LinearLayout.LayoutParams fillWidthTopParams;
	private LinearLayout.LayoutParams fillWidthBottomParams;
	private LinearLayout.LayoutParams spacerParams;

	/**
	 * Creates LinearLayout.LayoutParams with margins in dp.
	 */
	public static LinearLayout.LayoutParams createParams(int marginHorizDp, int marginVertDp, int width, int height) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		// The horizontal value is used for left and right, and the vertical value for top and
		// bottom. Each is converted from dp to px separately.
		params.setMargins(
				BaseDialogFragment.dpToPx(marginHorizDp),
				BaseDialogFragment.dpToPx(marginVertDp),
				BaseDialogFragment.dpToPx(marginHorizDp),
				BaseDialogFragment.dpToPx(marginVertDp)
		);
		return params;
	}

	/** Basic param: (0, 0, MATCH_PARENT, WRAP_CONTENT) */
	public LinearLayout.LayoutParams getFillWidthParams() {
		if (fillWidthParams == null) {
			fillWidthParams = createParams(0, 0, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		return fillWidthParams;
	}

	/** Vertical margins: (0, 8dp, MATCH_PARENT, WRAP_CONTENT) */
	public LinearLayout.LayoutParams getFillWidthTopParams() {
		if (fillWidthTopParams == null) {
			fillWidthTopParams = createParams(0, 8, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		return fillWidthTopParams;
	}

	/** Vertical margins: (0, 10dp, MATCH_PARENT, WRAP_CONTENT) */
	public LinearLayout.LayoutParams getFillWidthBottomParams() {
		if (fillWidthBottomParams == null) {
			fillWidthBottomParams = createParams(0, 10, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		return fillWidthBottomParams;
	}

	/** Spacer: (MATCH_PARENT, 15dp) */
	public LinearLayout.LayoutParams getSpacerParams() {
		if (spacerParams == null) {
			// The spacer has no margins. Its 15dp height becomes 30px at density 2.0.
			spacerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BaseDialogFragment.dpToPx(15));
		}
		return spacerParams;
	}
}
