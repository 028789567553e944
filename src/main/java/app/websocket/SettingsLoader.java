/*
 * Copies the "settings" object of a server message into SharedPreferences, one key at a time, and
 * then records that settings have been received by setting FIRST_AUTH.
 */
package app.websocket;

import android.content.SharedPreferences;

import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;

import java.util.Iterator;

import org.json.JSONObject;

public class SettingsLoader {
    public static void applySettings(JSONObject jData) {
        try {
            if (jData.has("settings")) {
                JSONObject settings = jData.getJSONObject("settings");
                Iterator<String> it = settings.keys();
                SharedPreferences.Editor editor = PrefStore.getPrefs().edit();
                while (it.hasNext()) {
                    String key = it.next();
                    try {
                        Object val = settings.get(key);
                        // JSON null deletes the key; strings and booleans are stored as they are;
                        // anything else goes through toString and Integer.parseInt, so 180000 is
                        // stored as an int while 2.5 fails.
                        if (settings.isNull(key)) {
                            editor.remove(key);
                        } else {
                            if (val instanceof String) {
                                editor.putString(key, (String) val);
                            } else if (val instanceof Boolean) {
                                editor.putBoolean(key, (boolean) val);
                            } else {
                                editor.putInt(key, Integer.parseInt(val.toString()));
                            }
                        }
                    } catch (Exception ee) {
                        AppLogger.error("Settings", "process " + key, ee);
                    }
                }
                editor.apply();
            }
            // Set even when no "settings" object is present, so any applied login makes later
            // "auth" messages report first_auth false.
            PrefStore.putBooleanNow(PrefKey.FIRST_AUTH, true);
        } catch (Exception e) {
            AppLogger.error("Settings", "process", e);
        }
    }
}
