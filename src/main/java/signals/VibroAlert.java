/*
 * Vibrates the phone for the alert's duration and cancels the vibration on stop, looking up the
 * system vibrator through the app's context on every call.
 */
package signals;

import android.content.Context;
import android.os.Vibrator;

import app.alerts.Alert;
import app.alerts.AlertType;
import ru.jalvorio.svidu.app.App;

public class VibroAlert extends Alert {

    public VibroAlert(notifications.AlertType type, AlertType kind) {
        super(type, kind);
    }

    private Vibrator getVibrator() {
        return (Vibrator) App.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void start() {
        getVibrator().vibrate(getDuration());
    }

    @Override
    public void stop() {
        getVibrator().cancel();
    }
}
