/*
 * Kinds of output one event can raise, from text to LED.
 */
package app.alerts;

public enum AlertType
{
    TEXT, TONE, VOICE, VIBRO, FLASH, LED
}
