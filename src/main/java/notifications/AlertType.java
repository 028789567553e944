/*
 * Kinds of alert that NotificationEngine queues. SCAN_RESULT, POWER_SAVE_MODE, LOW_BATTERY,
 * USBCAMERA and DISCONNECTED get their own handling there.
 */
package notifications;

public enum AlertType {
    DISCONNECTED,
    SCAN_RESULT,
    SCANNER_DISCONNECTED,
    MESSAGE,
    LOW_BATTERY,
    USBCAMERA,
    POWER_SAVE_MODE,
    NFC
}
