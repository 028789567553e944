/*
 * Builds an alert from an event type and a channel kind, adding no start or stop behaviour to
 * Alert.
 */
package signals;

import app.alerts.Alert;
import app.alerts.AlertType;

/**
 * The text itself reaches the main screen through NotificationEngine's ALMtoACT_ALERT; this alert
 * only keeps it there for its duration.
 */
public class TextAlert extends Alert {

    public TextAlert(notifications.AlertType type, AlertType kind) {
        super(type, kind);
    }
}
