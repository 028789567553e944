/*
 * Fixed integer id constants for a main layout and a dialog layout.
 */
package app.ids;

public final class LayoutIds {

    public static final int mainLayoutId=2131493048;

    public static final int dialogLayoutId=2131493069;

}
