/*
 * Single stop method shared by alerts and the alert timer task.
 */
package app.alerts;

public interface Stoppable
{
    void stop();
}
