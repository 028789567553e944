/*
 * Posts a notification carrying the alert's text when started, and cancels it when stopped. The
 * notification id is the alert type's ordinal, so each type has at most one such notification, and
 * stop removes exactly that one.
 */
package signals;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import app.alerts.Alert;
import app.alerts.AlertType;
import ru.jalvorio.svidu.app.App;

/**
 * Blinks the notification LED with a notification of the alert's text.
 */
public class LedAlert extends Alert {

    private static final String CHANNEL = "led";

    public LedAlert(notifications.AlertType type, AlertType kind) {
        super(type, kind);
    }

    private NotificationManager getManager() {
        return (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void start() {
        Notification.Builder builder;
        // From Android O, lights belong to a channel, so the red light is set on the channel;
        // creating a channel with an existing id does not duplicate it. Earlier versions set the
        // light on the notification itself, 500 ms on and 500 ms off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            getManager().createNotificationChannel(channel);
            builder = new Notification.Builder(App.getContext(), CHANNEL);
        } else {
            builder = new Notification.Builder(App.getContext()).setLights(Color.RED, 500, 500);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_error).setContentText(getText());
        // Posting again with the same ordinal replaces an earlier notification of this type
        // instead of adding a second one.
        getManager().notify(type.ordinal(), builder.build());
    }

    @Override
    public void stop() {
        getManager().cancel(type.ordinal());
    }
}
