/*
 * Single fixed integer id constant for a title.
 */
package app.ids;

public final class TitleIds {

    public static final int titleId=2131230898;

}
