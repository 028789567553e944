/*
 * Contract for anything whose volume can be set and read as an int.
 */
package app.alerts;

public interface VolumeControl
{
    void setVolume(int value);
    int getVolume();
}
