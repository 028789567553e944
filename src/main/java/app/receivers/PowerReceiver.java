/*
 * Reports power-save mode changes: the object registers for the system broadcast on construction
 * and, on each broadcast, posts the current power-save state as a boolean through the dispatcher.
 * Registration, unregistration and the post happen only from API 21, so on older releases the
 * receiver does nothing. Failures are logged.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import app.common.AppLogger;
import app.core.EventDispatcher;
import app.core.EventType;
import ru.jalvorio.svidu.app.App;

public class PowerReceiver extends BroadcastReceiver {

    private EventDispatcher dispatcher;

    public PowerReceiver(EventDispatcher d) {
        dispatcher = d;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                App.getInstance().registerReceiver(this, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        } catch (Exception e) {
            AppLogger.error("PowerReceiver","~PowerReceiver",e);
        }
    }

    public void release() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                App.getInstance().unregisterReceiver(this);
        } catch (Exception e) {
            AppLogger.error("PowerReceiver","~release",e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The state is read from the power manager rather than the intent, so the posted value
            // is the mode at delivery time.
            PowerManager pm = (PowerManager)App.getInstance().getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm!=null)
                dispatcher.post("PowerReceiver", EventType.PWRtoSRV_POWER_SAVE_MODE,pm.isPowerSaveMode());
        } catch (Exception e) {
            AppLogger.error("PowerReceiver","~onReceive",e);
        }
    }
}
