/*
 * Fixed integer id constants for an OK button and a Cancel button.
 */
package app.ids;

public final class ButtonIds {

    public static final int okButtonId=2131361836;

    public static final int cancelButtonId=2131361837;

}
