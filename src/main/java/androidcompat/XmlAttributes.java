/*
 * Reads typed values from attributes of the XmlPullParser's current element and hands the raw text
 * to ResourceParser. Each scalar getter returns the caller's default whenever resolution throws,
 * for example when the attribute is missing or a number is malformed. The int-array getter reads
 * the attribute as a string and resolves each comma-separated entry as an int on its own.
 */
package androidcompat;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlAttributes {

    /**
     * A missing attribute comes back as null, which resolveInt cannot parse, so the catch returns
     * defaultValue.
     */
    public static final int getIntAttribute(final Context context, final XmlPullParser parser, final String namespace, final String attributeName, final int defaultValue) {
        try {
            return ResourceParser.resolveInt(context, parser.getAttributeValue(namespace, attributeName), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }

    }

    public static final String getStringAttribute(final Context context, final XmlPullParser parser, final String namespace, final String attributeName, final String defaultValue) {
        try {
            return ResourceParser.resolveString(context, parser.getAttributeValue(namespace, attributeName), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static final boolean getBooleanAttribute(final Context context, final XmlPullParser parser, final String namespace, final String attributeName, final boolean defaultValue) {
        try {
            return ResourceParser.resolveBoolean(context, parser.getAttributeValue(namespace, attributeName), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static final int[] getIntArrayAttribute(final Context context, final XmlPullParser parser, final String namespace, final String attributeName, int[] defaultValue) {
        // The "" default makes a missing attribute skip the split, so the caller's array is
        // returned untouched.
        String str = getStringAttribute(context, parser, namespace, attributeName, "");
        if (!TextUtils.isEmpty(str)) {
            // Example: "1,0x10,x" gives [1, 16], with "x" skipped. An entry with a space, such as
            // " 2", fails Integer.parseInt and is skipped too. An "@name" that matches no resource
            // is kept as 0.
            String[] parts = str.split(",");
            List<Integer> values = new ArrayList<>();
            int length = parts.length;
            int i = 0;
            int index = 0;
            while (index < length) {
                try {
                    values.add(ResourceParser.resolveInt(context, parts[index], 0));
                } catch (Exception e) {
                    // entries that cannot be parsed are skipped
                }
                index++;
            }
            // Only when at least one entry parsed is defaultValue replaced by the new array;
            // otherwise the caller's array comes back.
            if (values.size() > 0) {
                defaultValue = new int[values.size()];
                for (Integer value : values) {
                    defaultValue[i] = value;
                    i++;
                }
            }
        }
        return defaultValue;
    }
}
