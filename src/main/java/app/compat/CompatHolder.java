/*
 * Wraps one immutable value and, once per class load, picks an implementation by API level. The
 * CompatImpl interface and its classes declare no members, so whichever one is chosen adds no
 * behaviour.
 */
package app.compat;

import android.os.Build;

public class CompatHolder {

    private final Object value;

    private static final CompatImpl IMPL;

    public CompatHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    static {
        // KitKat and above take KitKatImpl, Jelly Bean up to KitKat takes JellyBeanImpl, and older
        // levels take BaseImpl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IMPL = new KitKatImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            IMPL = new JellyBeanImpl();
        } else {
            IMPL = new BaseImpl();
        }
    }

    interface CompatImpl {
    }

    static class BaseImpl implements CompatImpl {
    }

    private static class JellyBeanImpl extends BaseImpl {
    }

    private static class KitKatImpl extends BaseImpl {
    }
}
