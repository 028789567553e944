/*
 * Builds a ColorStateList from a selector XML resource. inflate moves the parser to the root start
 * tag, inflateSelector requires that tag to be named selector, and inflateItems turns each direct
 * item child into one color and one state spec, in document order. Item attributes are resolved
 * through the theme when one is given. An alpha factor scales the color's alpha channel, and every
 * other attribute becomes a required or excluded state.
 */
package app.tint;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class that inflates {@link ColorStateList}s from XML resources.
 * <p>
 * Uses the given theme, if set, when resolving item attributes.
 */
final class ColorStateListInflater {


    /**
     * Used as the color of any item that has no color attribute.
     */
    private static final int DEFAULT_COLOR = Color.MAGENTA;

    /**
     * Create ColorStateList from an XML document, given a set of
     * {@link Resources}.
     *
     * @param r Resources against which the ColorStateList should be inflated.
     * @param parser Parser for the XML document defining the ColorStateList.
     * @param theme Optional theme to apply to the color state list, may be
     *            {@code null}.
     * @return A new color state list.
     */
    public static ColorStateList inflate(Resources r, XmlPullParser parser,
                                  Resources.Theme theme) throws IOException, XmlPullParserException {
        final AttributeSet attrs = Xml.asAttributeSet(parser);

        int type;
        // Skips every parser event before the first element.
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // Seek parser to start tag.
        }

        // Reached only when the document ends before any element appears.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        return inflateSelector(r, parser, attrs, theme);
    }

    private static ColorStateList inflateSelector(Resources r, XmlPullParser parser,
                                         AttributeSet attrs, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        final String name = parser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(
                    parser.getPositionDescription() + ": invalid color state list tag " + name);
        }

        return inflateItems(r, parser, attrs, theme);
    }

    private static ColorStateList inflateItems(Resources r, XmlPullParser parser,
                                          AttributeSet attrs, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        // Items sit exactly one level below the selector. For example, a selector at depth 1 means
        // its items are at depth 2.
        final int innerDepth = parser.getDepth()+1;
        int depth;
        int type;

        int color;
        int j = 0;
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];

        // Stops at the end of the document or at an end tag shallower than item depth, which is
        // the selector's own closing tag. Content nested inside items is walked through but
        // ignored.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth
                || type != XmlPullParser.END_TAG)) {
            // Skips non-start events, tags nested deeper than items, and direct children that are
            // not named item.
            if (type != XmlPullParser.START_TAG || depth > innerDepth
                    || !parser.getName().equals("item")) {
                continue;
            }

            final TypedArray a = obtainAttributes(
                    r, theme, attrs, android.support.compat.R.styleable.ColorStateListItem);

            color = a.getColor(android.support.compat.R.styleable.ColorStateListItem_android_color, DEFAULT_COLOR);
            float alphaMod = 1.0f;
            // android:alpha takes precedence over app:alpha. With neither present the alpha stays
            // unchanged (factor 1.0).
            if (a.hasValue(android.support.compat.R.styleable.ColorStateListItem_android_alpha)) {
                alphaMod = a.getFloat(android.support.compat.R.styleable.ColorStateListItem_android_alpha, 1.0f);
            } else if (a.hasValue(android.support.compat.R.styleable.ColorStateListItem_alpha)) {
                alphaMod = a.getFloat(android.support.compat.R.styleable.ColorStateListItem_alpha, 1.0f);
            }

            // The TypedArray is recycled before the state loop, which reads the raw AttributeSet
            // instead.
            a.recycle();

            // Parse all unrecognized attributes as state specifiers.
            int numAttrs = attrs.getAttributeCount();
            int[] stateSpec = new int[numAttrs];
            int i = 0;
            for (int j2 = 0; j2 < numAttrs; j2++) {
                final int stateResId = attrs.getAttributeNameResource(j2);
                // Any attribute other than color and the two alpha attributes counts as a state:
                // true adds the attribute id and false adds its negation. For example,
                // state_pressed="true" with state_enabled="false" gives {+pressed, -enabled}.
                if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha
                        && stateResId != android.support.compat.R.attr.alpha) {
                    stateSpec[i++] = attrs.getAttributeBooleanValue(j2, false)
                            ? stateResId : -stateResId;
                }
            }
            // Shrinks the array to the i state entries actually written.
            stateSpec = StateSet.trimStateSet(stateSpec, i);

            // Apply alpha modulation.
            color = modulateColorAlpha(color, alphaMod);

            if(j != 0) {
                int[] states = stateSpec;
                int length = states.length;
            }

            // j is the number of items read so far, so it is also the index for the new entry.
            colorList = ArrayUtils.append(colorList, j, color);
            stateSpecList = ArrayUtils.append(stateSpecList, j, stateSpec);

            j++;
        }

        // Copies the first j entries into arrays of exactly that size. With no items, both arrays
        // are empty.
        int[] colors = new int[j];
        int[][] stateSpecs = new int[j][];
        System.arraycopy(colorList, 0, colors, 0, j);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, j);

        return new ColorStateList(stateSpecs, colors);
    }

    private static int modulateColorAlpha(int color, float alphaMod) {
        // Scales the existing alpha and rounds it while keeping the RGB channels. For example,
        // alpha 255 with factor 0.5 gives round(127.5) = 128.
        return android.support.v4.graphics.ColorUtils.setAlphaComponent(color,
                Math.round(Color.alpha(color) * alphaMod));
    }

    private static TypedArray obtainAttributes(
            Resources res, Resources.Theme theme, AttributeSet set, int[] attrs) {
        // Without a theme, theme attribute references in an item cannot be resolved.
        if (theme == null) {
            return res.obtainAttributes(set, attrs);
        }
        return theme.obtainStyledAttributes(set, attrs, 0, 0);
    }
}
