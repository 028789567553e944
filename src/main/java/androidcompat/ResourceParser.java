/*
 * Turns attribute text into an int, String or boolean. Text starting with "@" names a resource in
 * the app's own package; the name is looked up with getIdentifier and read with the matching
 * Resources getter. Other text is parsed directly. The int and boolean paths share the same number
 * parsing, which reads a "0x" or "0X" prefix as base 16 and anything else as base 10.
 */
package androidcompat;

import android.content.Context;
import android.text.TextUtils;

public class ResourceParser {

    /**
     * The default is used only when an "@" name matches no resource. A null, empty or non-numeric
     * value reaches Integer.parseInt and throws NumberFormatException instead; the XmlAttributes
     * getters catch it.
     */
    public static int resolveInt(final Context context, final String value, final int defaultValue) {
        final int result;
        if (!TextUtils.isEmpty(value) && value.startsWith("@")) {
            final String resourceName = value.substring(1);
            final int resourceId = context.getResources().getIdentifier(resourceName, null, context.getPackageName());
            // getIdentifier returns 0 when no resource matches, so a positive id means the lookup
            // found one.
            if (resourceId > 0) {
                result = context.getResources().getInteger(resourceId);
            } else {
                result = defaultValue;
            }
        } else {
            int radix = 10;
            String str = value;
            // Example: "0x1F" becomes radix 16 with "1F", giving 31. The length check needs more
            // than two characters, so a bare "0x" stays in base 10 and fails to parse.
            if (str != null && str.length() > 2 && str.charAt(0) == '0' && (str.charAt(1) == 'x' || str.charAt(1) == 'X')) {
                radix = 16;
                str = str.substring(2);
            }
            result = Integer.parseInt(str, radix);
        }

        return result;
    }

    public static String resolveString(final Context context, String value, final String defaultValue) {
        // The null fallback happens before the resource check, so a default written as "@name" is
        // resolved as well.
        if (value == null) {
            value = defaultValue;
        }
        if (!TextUtils.isEmpty(value) && value.startsWith("@")) {
            final String resourceName = value.substring(1);
            final int resourceId = context.getResources().getIdentifier(resourceName, null, context.getPackageName());
            // If no resource matches, the "@name" text itself is returned unchanged.
            if (resourceId > 0) {
                value = context.getResources().getString(resourceId);
            }
        }
        return value;
    }

    public static boolean resolveBoolean(final Context context, final String value, final boolean defaultValue) {
        final boolean result;
        // The literals are matched case-insensitively, so "True" and "false" work. Numeric text is
        // true when nonzero: "0" gives false and "0x10" gives true.
        if ("TRUE".equalsIgnoreCase(value)) {
            result = true;
        } else if ("FALSE".equalsIgnoreCase(value)) {
            result = false;
        } else if (!TextUtils.isEmpty(value) && value.startsWith("@")) {
            final String resourceName = value.substring(1);
            final int resourceId = context.getResources().getIdentifier(resourceName, null, context.getPackageName());
            if (resourceId > 0) {
                result = context.getResources().getBoolean(resourceId);
            } else {
                result = defaultValue;
            }
        } else {
            int radix = 10;
            String str = value;
            if (str != null && str.length() > 2 && str.charAt(0) == '0' && (str.charAt(1) == 'x' || str.charAt(1) == 'X')) {
                radix = 16;
                str = str.substring(2);
            }
            result = Integer.parseInt(str, radix) != 0;
        }
        return result;
    }
}
