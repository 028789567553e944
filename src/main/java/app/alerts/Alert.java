/*
 * Base alert for one pairing of an event type and an alert kind, with its settings kept in the
 * shared preferences under keys built from that pairing. The constructor loads the stored
 * duration, 10000 ms when none is saved, and setDuration writes changes back. start and stop do
 * nothing at this level.
 */
package app.alerts;

import app.common.PrefStore;
import notifications.NotificationEngine;

public class Alert implements Stoppable
{
    public NotificationEngine listener;
    public int duration;
    public notifications.AlertType type;

    private String text;
    private AlertType kind;

    public Alert(notifications.AlertType type,AlertType kind)
    {
        this.type = type;
        this.kind = kind;
        // Runs after type and kind are assigned, because readInt builds its key from toString,
        // which reads both fields.
        this.duration = readInt(PrefKey.DURATION, 10000);
    }

    // Preference key: "<event>_<kind>_<setting>"
    private String key(PrefKey key)
    {
        // For a type printing as SCAN_RESULT and kind TONE, the DURATION key becomes
        // SCAN_RESULT_TONE_DURATION.
        return this.toString()+"_"+key.toString();
    }
    public boolean readBoolean(PrefKey key,boolean defaultValue)
    {
        return PrefStore.getPrefs().getBoolean(key(key), defaultValue);
    }
    public int getDuration() {return duration;}
    public int readInt(PrefKey key, int defaultValue) {return PrefStore.getPrefs().getInt(key(key),defaultValue);}
    public String getText() {return text;}

    public void writeBoolean(PrefKey key, boolean value) {PrefStore.getPrefs().edit().putBoolean(key(key), value).apply();}
    public void writeInt(PrefKey key, int value) {PrefStore.getPrefs().edit().putInt(key(key),value).apply();}
    public void setDuration(int duration) {this.duration = duration;writeInt(PrefKey.DURATION,duration);}

    public void setText(String text) {this.text = text;}
    public void setListener(NotificationEngine listener) {this.listener = listener;}
    public void start() {}
    @Override
    public void stop() {}
    @Override
    public String toString() {return type.toString()+"_"+kind.toString();}
}
