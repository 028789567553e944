/*
 * Reports whether the device's API level, Build.VERSION.SDK_INT, is at least a given release.
 * isAtLeastLollipop and isLollipopOrNewer give the same answer by two routes.
 */
package androidcompat;

import android.os.Build;

public final class SdkVersion {

    private static final boolean isSdkAtLeast(final int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public static boolean isAtLeastLollipop() {
        return isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastMarshmallow() {
        return isSdkAtLeast(Build.VERSION_CODES.M);
    }
}
