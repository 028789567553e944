/*
 * Sets the maximum horizontal and vertical scroll on an AccessibilityRecord through a helper
 * chosen once by API level. The static initializer stores one implementation in IMPL, and both
 * public static methods only delegate to it. On API 15 and above the call reaches the platform
 * setter; below 15 the base helper does nothing, so the value is silently dropped.
 */
package app.compat;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordCompat {
    private static final BaseImpl IMPL;

    static {
        // Checked from the newest level down, so API 16 and above get ImplApi16, API 15 gets
        // ImplApi15, and anything older gets the no-op BaseImpl.
        if (Build.VERSION.SDK_INT >= 16) {
            IMPL = new ImplApi16();
        }else if (Build.VERSION.SDK_INT >= 15){
            IMPL = new ImplApi15();
        }else  {
            IMPL = new BaseImpl();
        }

    }

    public static void setMaxScrollX(AccessibilityRecord p, int maxScrollX){
        IMPL.setMaxScrollX(p, maxScrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord p, int maxScrollY){
        IMPL.setMaxScrollY(p, maxScrollY);
    }

    /**
     * Fallback for API levels below 15: both methods leave the record unchanged.
     */
    static class BaseImpl {

        public void setMaxScrollX(AccessibilityRecord p, int maxScrollX) {

        }

        public void setMaxScrollY(AccessibilityRecord p, int maxScrollY) {

        }

    }

    static class ImplApi15 extends BaseImpl {

        @Override
        public void setMaxScrollX(AccessibilityRecord p, int maxScrollX) {
            p.setMaxScrollX(maxScrollX);
        }

        @Override
        public void setMaxScrollY(AccessibilityRecord p, int maxScrollY) {
            p.setMaxScrollY(maxScrollY);
        }
    }

    /**
     * Adds nothing, so on API 16 and above calls behave exactly as in ImplApi15.
     */
    static class ImplApi16 extends ImplApi15 {

    }
}
