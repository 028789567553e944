/*
 * Turns hardware camera-button broadcasts into a request to resend the last event through the
 * shared dispatcher. The constructor registers the receiver on the application context, so the
 * object listens from creation. release must be called to unregister it. Failures in either step
 * are only logged.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.common.AppLogger;
import app.core.EventDispatcher;
import app.core.EventType;
import ru.jalvorio.svidu.app.App;

public class CameraButtonReceiver extends BroadcastReceiver {

    private EventDispatcher dispatcher;

    public CameraButtonReceiver(EventDispatcher d) {
        dispatcher = d;
        try {
            App.getInstance().getApplicationContext().registerReceiver(this, new IntentFilter(Intent.ACTION_CAMERA_BUTTON));
        } catch (Exception e) {
            AppLogger.error("CaptureReceiver","~CaptureReceiver",e);
        }
    }

    public void release() {
        try {
            App.getInstance().getApplicationContext().unregisterReceiver(this);
        } catch (Exception e) {
            AppLogger.error("CaptureReceiver","~close",e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's content is ignored, and each press posts the same event.
        dispatcher.post("CaptureReceiver", EventType.ACTtoSRV_RESEND_LAST_EVENT);
    }
}
