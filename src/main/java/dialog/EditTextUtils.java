package dialog;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Utility methods for EditText numeric input.
 */
public class EditTextUtils {
	/**
	 * Reads integer from EditText, returns -1 if empty or invalid.
	 */
	public static int readInt(EditText s) {
		// A field holding "-1" gives the same result as an empty or unparsable one.
		return readIntOrDefault(s, -1);
	}

	/**
	 * Reads integer from EditText with custom default value.
	 * Returns defaultValue if empty or invalid.
	 */
	public static int readIntOrDefault(EditText s, int defaultValue) {
		if (s != null) {
			String text = s.getText().toString();
			if (text.length() > 0) {
				try {
					// parseInt rejects spaces, decimals and values outside int range such as
					// "2147483648". All of these yield defaultValue.
					return Integer.parseInt(text);
				} catch (NumberFormatException ignored) {
					return defaultValue;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Configures EditText for numeric-only input and right-aligns the dialog container.
	 */
	public static void setupNumericInput(AppDialogFragment dialog, EditText s) {
		s.setInputType(InputType.TYPE_CLASS_NUMBER);
		s.setLayoutParams(LayoutParamsCache.createParams(20, 0, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Gravity is set on the dialog's shared container, so it affects every child in it, not
		// only this field.
		dialog.getContainer().setGravity(Gravity.RIGHT);
	}
}
