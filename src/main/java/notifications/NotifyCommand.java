/*
 * Commands read from args[0] by NotificationEngine.handleCommand to choose its branch.
 */
package notifications;

public enum NotifyCommand {
    STOPED,
    TEST,
    RESET,
    EVENT,
    RESTART
}
