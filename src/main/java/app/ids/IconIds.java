/*
 * Single fixed integer id constant for an alert icon.
 */
package app.ids;

public final class IconIds {

    public static final int alertIconId=2131689472;

}
