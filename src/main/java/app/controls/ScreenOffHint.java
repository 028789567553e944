/*
 * Shows a countdown shortly before the system turns the screen off for inactivity. It reads the
 * system screen-off timeout and converts it to nanoseconds. A timer then checks every second how
 * much time is left since the last recorded interaction. A screen-on broadcast is reported to the
 * activity as a user interaction.
 */
package app.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import app.common.AppLogger;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import ru.jalvorio.svidu.ui.MainActivity;

public class ScreenOffHint extends BroadcastReceiver {
    /**
     * Static, so markInteraction() can be called without an instance; it uses the
     * System.nanoTime() scale.
     */
    private static long lastInteraction;
    private MainActivity activity;
    private long timeoutNanos = -1;
    private TextView hintView;
    private String lastHint = "";
    private Timer timer;

    public ScreenOffHint(MainActivity activity) {
        try {
            this.activity = activity;
            // The setting is in milliseconds; it is multiplied below to match nanoTime().
            timeoutNanos = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            if (timeoutNanos > 0) {
                timeoutNanos *= 1_000_000;
                timer = new Timer("Timer-OffScreenHint");
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the timer's background thread, so showHint() posts to the UI
                            // thread.
                            long expired = timeoutNanos - (System.nanoTime() - lastInteraction);
                            // Shows whole seconds only when between 1 and 20 remain. With a 30000
                            // ms timeout and 15.4 s since the last interaction, 14.6e9 ns remain,
                            // shown as 14.
                            if (expired < 20_000_000_000L && expired >= 1_000_000_000) {
                                showHint(App.getString(R.string.screen_will_turned_off) + " " + expired / 1_000_000_000 + " " + App.getString(R.string.sec));
                            } else {
                                showHint("");
                            }
                        } catch (Exception e) {
                            AppLogger.error("OffScreenHint", "~run", e);
                        }
                    }
                }, 1000, 1000);
                hintView = (TextView) activity.findViewById(R.id.textViewOffTimerId);
                activity.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
            }
        } catch (Exception e) {
            AppLogger.error("OffScreenHint", "~OffScreenHint", e);
        }
    }

    public static void markInteraction() {
        lastInteraction = System.nanoTime();
    }

    /**
     * Posts only when the text changes. While a dialog is open a countdown is not shown, but an
     * empty text still clears the hint.
     */
    private void showHint(final String hint) {
        if (! lastHint.equals(hint)) {
            lastHint = hint;
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (AppDialogFragment.hasOpenDialogs() && hint.length() > 0) return;
                            hintView.setText(hint);
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }


    public void release() {
        try {
            if (timer != null)
                timer.cancel();
            // If the receiver was never registered (timeout not positive), the exception is caught
            // and logged.
            activity.unregisterReceiver(this);
        } catch (Exception e) {
            AppLogger.error("OffScreenHint", "~release", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            activity.onUserInteraction();
        } catch (Exception e) {
            AppLogger.error("OffScreenHint", "~onReceive", e);
        }
    }
}
