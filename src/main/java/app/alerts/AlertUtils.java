/*
 * Static helpers that build alert objects for each kind, map kinds and event types to names,
 * settings screens and string resources, and read or write per-event alert settings in the shared
 * preferences. Every settings key uses the event_kind_setting form that Alert also uses, so values
 * saved here are the ones Alert instances load. Duration presets and their display labels are
 * parallel arrays matched by index.
 */
package app.alerts;

import app.common.PrefStore;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import settings.BasicSettings;
import settings.TextSettings;
import settings.ToneSettings;
import settings.VoiceSettings;
import signals.FlashAlert;
import signals.LedAlert;
import signals.TextAlert;
import signals.ToneAlert;
import signals.VibroAlert;
import signals.VoiceAlert;

public class AlertUtils
{
    private static String[] _timeLabels;

    // Creation
    public static Alert create(notifications.AlertType type, AlertType kind)
    {
        // Every AlertType value has a case, so no current value reaches the null default; a null
        // kind throws when switched on.
        switch (kind)
        {
            case TONE:  return new ToneAlert(type,kind);
            case TEXT:  return new TextAlert(type,kind);
            case VOICE: return new VoiceAlert(type,kind);
            case FLASH: return new FlashAlert(type,kind);
            case VIBRO: return new VibroAlert(type,kind);
            case LED:   return new LedAlert(type,kind);
            default: return null;
        }
    }
    /**
     * Matches the enum name, case-sensitively; an unknown name gives null.
     */
    public static AlertType fromName(String name)
    {
        for (AlertType v : AlertType.values())
            if (v.toString().equals(name)) return v;
        return null;
    }
    public static Class getActivityClass(AlertType type)
    {
        switch (type)
        {
            case TONE: return ToneSettings.class;
            case TEXT: return TextSettings.class;
            case VOICE:return VoiceSettings.class;
            // FLASH, VIBRO and LED share the basic settings screen.
            default:return BasicSettings.class;
        }
    }

    /**
     * Same key and 10000 ms default as the Alert constructor, so both agree on an unset duration.
     */
    public static int loadDuration(notifications.AlertType type, AlertType alert) {return PrefStore.getPrefs().getInt(type.toString() + "_" + alert.toString() + "_" + PrefKey.DURATION,10000);}
    /**
     * The index must be 0 to 12, the range nearestPresetIndex returns; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getPresetDuration(int index) { return _presetDurations[index]; }
    public static String[] getUnitLabels()
    {
        // Built from the string resources on the first call and kept in the static field for later
        // calls.
        if (_timeLabels == null)
        {
            final String sec = " " + App.getString(R.string.sec), min = " " + App.getString(R.string.min), hour = " " + App.getString(R.string.hour);
            // Thirteen labels, one per entry in _presetDurations and in the same order.
            _timeLabels = new String[]{App.getString(R.string.quarter_sec), App.getString(R.string.half_sec), "1" + sec, "2" + sec, "3" + sec, "5" + sec, "10" + sec, "30" + sec, "1" + min, "5" + min, "30" + min, "1" + hour, "10 " + App.getString(R.string.hours)};
        }
        return _timeLabels;
    }

    public static int getTypeNameRes(AlertType type){switch (type){case TONE: return R.string.sound;case TEXT: return R.string.text;case VOICE: return R.string.voice;case FLASH: return R.string.flash;case VIBRO: return R.string.vibration;case LED: return R.string.led;default:return 0;} }

    /**
     * Scans every preset, and because the test is strict a tie keeps the earlier, smaller preset.
     * For 4000 ms, both 3000 and 5000 differ by 1000, so the result is index 4.
     */
    public static int nearestPresetIndex(int value)
    {
        int diff = Integer.MAX_VALUE, preset = 0;
        for (int i = 0;i < _presetDurations.length; i++)
        {
            int d1 = Math.abs(_presetDurations[i] - value);
            if (diff > d1)
            {
                preset = i;
                diff = d1;
            }
        }
        return preset;
    }
    // Durations in milliseconds, matching the labels of getUnitLabels()
    private static final int[] _presetDurations = new int[]{250,500,1000,2000,3000,5000,10000,30000,60000,300000,1800000,3600000,36000000};

    public static int getEventMessageRes(notifications.AlertType eventType){switch (eventType){
        case SCAN_RESULT: return R.string.scan_result;
        case DISCONNECTED: return R.string.connection_break;
        case SCANNER_DISCONNECTED: return R.string.scanner_disconnected;
        case MESSAGE: return R.string.service_message;
        case LOW_BATTERY: return R.string.battery_is_low;
        case USBCAMERA: return R.string.usb_detaching;
        case POWER_SAVE_MODE: return R.string.power_save_mode;

        case NFC:return R.string.nfc;
        // Event types with no message give 0, as unmatched kinds do in getTypeNameRes.
        default:return 0;
    } }
    public static notifications.AlertType parseEventType(String name)
    {
        for (notifications.AlertType v : notifications.AlertType.values())
            if (v.toString().equals(name)) return v;
        return null;
    }

    //Settings
    public static int getFontSize(notifications.AlertType type){return PrefStore.getPrefs().getInt(type.toString() + "_" + AlertType.TEXT + "_" + PrefKey.FONT_SIZE, 22);}
    public static boolean isEnabled(notifications.AlertType type, AlertType alertType)
    {
        // TEXT counts as enabled whatever its stored flag says, so saveEnabled has no effect on
        // it; among the other kinds, only TONE defaults to on.
        if (alertType.equals(AlertType.TEXT)) return true;
        return PrefStore.getPrefs().getBoolean(type.toString() + "_" + alertType.toString() + "_" + PrefKey.ENABLE, alertType.equals(AlertType.TEXT) || alertType.equals(AlertType.TONE));
    }
    /**
     * Writes the same key that Alert.writeInt uses for that kind.
     */
    public static void saveValue(notifications.AlertType type, AlertType alert, PrefKey valueType, int value) {PrefStore.getPrefs().edit().putInt(type.toString() + "_" + alert.toString() + "_" + valueType.toString(), value).apply();}
    public static void saveToneId(notifications.AlertType type, int toneId) {PrefStore.getPrefs().edit().putInt(type.toString() + "_" + AlertType.TONE.toString() + "_" + PrefKey.TONEID, toneId).apply();}
    public static void saveEnabled(notifications.AlertType type, AlertType alert, boolean enabled) {PrefStore.getPrefs().edit().putBoolean(type.toString() + "_" + alert.toString() + "_" + PrefKey.ENABLE, enabled).apply();}

}
