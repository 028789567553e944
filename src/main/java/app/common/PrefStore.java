package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import ru.jalvorio.svidu.app.App;

/**
 * The app's settings, in its default SharedPreferences. A key absent reads as false, null or the
 * given default. The put methods apply in the background; the ones ending in Now write at once.
 * A hash is a JSON object and a stack a JSON array, each stored as a String under its key.
 */
public class PrefStore {

    private static final String TAG = "PrefStore";

    public static SharedPreferences getPrefs() {
        return App.getContext().getSharedPreferences(App.getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static Map<String, ?> getAllPrefs() {
        return getPrefs().getAll();
    }

    public static boolean contains(PrefKey key) {
        return getPrefs().contains(key.name());
    }

    public static boolean hasValue(PrefKey key) {
        String value = getString(key);
        return value != null && !value.isEmpty();
    }

    public static void removeNow(PrefKey key) {
        getPrefs().edit().remove(key.name()).commit();
    }

    public static boolean getBoolean(PrefKey key) {
        return getBooleanOr(key, false);
    }

    public static boolean getBooleanOr(PrefKey key, boolean defValue) {
        return getPrefs().getBoolean(key.name(), defValue);
    }

    public static int getInt(PrefKey key, int defValue) {
        return getPrefs().getInt(key.name(), defValue);
    }

    public static long getLong(PrefKey key, long defValue) {
        return getPrefs().getLong(key.name(), defValue);
    }

    public static String getString(PrefKey key) {
        return getStringOr(key, null);
    }

    public static String getStringOr(PrefKey key, String defValue) {
        return getPrefs().getString(key.name(), defValue);
    }

    public static void putBoolean(PrefKey key, boolean value) {
        getPrefs().edit().putBoolean(key.name(), value).apply();
    }

    public static void putBooleanNow(PrefKey key, boolean value) {
        getPrefs().edit().putBoolean(key.name(), value).commit();
    }

    public static void putInt(PrefKey key, int value) {
        getPrefs().edit().putInt(key.name(), value).apply();
    }

    public static void putIntNow(PrefKey key, int value) {
        getPrefs().edit().putInt(key.name(), value).commit();
    }

    public static void putLong(PrefKey key, long value) {
        getPrefs().edit().putLong(key.name(), value).apply();
    }

    public static void putStringNow(PrefKey key, String value) {
        getPrefs().edit().putString(key.name(), value).commit();
    }

    /**
     * The newest value first, each value once, at most max of them.
     */
    public static String[] getStringStack(PrefKey key) {
        try {
            JSONArray stack = new JSONArray(getStringOr(key, "[]"));
            String[] values = new String[stack.length()];
            for (int i = 0; i < values.length; i++)
                values[i] = stack.getString(i);
            return values;
        } catch (Exception e) {
            AppLogger.error(TAG, "getStringStack " + key, e);
            return new String[0];
        }
    }

    public static void pushStringStack(PrefKey key, String value, int max) {
        JSONArray stack = new JSONArray();
        stack.put(value);
        for (String old : getStringStack(key))
            if (stack.length() < max && !old.equals(value))
                stack.put(old);
        putStringNow(key, stack.toString());
    }

    private static JSONObject getHash(PrefKey key) {
        try {
            return new JSONObject(getStringOr(key, "{}"));
        } catch (Exception e) {
            AppLogger.error(TAG, "getHash " + key, e);
            return new JSONObject();
        }
    }

    public static Object getHashObj(PrefKey key, String subKey) {
        return getHash(key).opt(subKey);
    }

    /**
     * A null value removes the entry.
     */
    public static void putHashObj(PrefKey key, String subKey, Object value) {
        try {
            JSONObject hash = getHash(key);
            hash.put(subKey, value);
            putStringNow(key, hash.toString());
        } catch (Exception e) {
            AppLogger.error(TAG, "putHashObj " + key, e);
        }
    }

    public static int getHashInt(PrefKey key, String subKey) {
        return getHash(key).optInt(subKey, -1);
    }

    public static void putHashInt(PrefKey key, String subKey, int value) {
        putHashObj(key, subKey, value);
    }
}
