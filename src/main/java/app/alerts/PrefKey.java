/*
 * Setting names that end each stored preference key for an alert.
 */
package app.alerts;

public enum PrefKey
{
    ENABLE, TONEID, VOLUME, DURATION, FONT_SIZE, FREQ, PITCH, RATE, NUM_ONE_BY_ONE
}
