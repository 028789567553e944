/*
 * Posts the flash event to the parent dispatcher of the alert's listener, with 1 on start and 0 on
 * stop, so the renderer switches the torch on and off.
 */
package signals;

import app.alerts.Alert;
import app.alerts.AlertType;
import app.core.EventType;

/**
 * Turns the torch on through the renderer for the alert's duration.
 */
public class FlashAlert extends Alert {

    public FlashAlert(notifications.AlertType type, AlertType kind) {
        super(type, kind);
    }

    @Override
    public void start() {
        listener.getParent().post("FlashAlert", EventType._ALTtoRND_FLASH_CAMERA, 1);
    }

    @Override
    public void stop() {
        listener.getParent().post("FlashAlert", EventType._ALTtoRND_FLASH_CAMERA, 0);
    }
}
