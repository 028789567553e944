/*
 * Reports device state to the server on a fixed period and raises or clears the low-battery alert.
 * Each instance owns a Timer and schedules itself at once; PluginProtocol creates a new instance
 * after every login and stops the old one with stopTimer().
 */
package app.websocket;

import app.common.AppLogger;
import app.common.AppUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import app.core.EventType;
import app.debug.DebugInfo;
import notifications.AlertType;
import notifications.NotifyCommand;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class StateInfoTask extends TimerTask {
    private boolean firstRun = true;
    private Timer timer;
    private PluginProtocol plgProto;
    private boolean lowBatteryNotified = false;
    private EventDispatcher engine;

    public StateInfoTask(PluginProtocol plgProto, EventDispatcher engine) {
        this.engine = engine;
        this.plgProto = plgProto;
        timer = new Timer("TIMER_StateInfo");
        // Runs now and then every SEND_STATE_INTERVAL milliseconds, 180000 (three minutes) by
        // default.
        timer.schedule(this, 0, PrefStore.getInt(PrefKey.SEND_STATE_INTERVAL, 180000));
    }

    public void stopTimer() {
        timer.cancel();
    }

    @Override
    public void run() {
        try {
            HashMap<String, Object> batteryInfo = AppUtils.getBatteryInfo();
            int level = (int) batteryInfo.get("level");
            boolean charging = (boolean) batteryInfo.get("charging");
            // The alert fires once when discharging at or below the threshold (default 25, so 25%
            // triggers) and is cleared once charging resumes or the level rises above it.
            if (!charging && level <= PrefStore.getInt(PrefKey.NOTIF_BATTERY_LEVEL, 25)) {
                if (!lowBatteryNotified) {
                    engine.post("StateInfo", EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.LOW_BATTERY, App.getString(R.string.low_battery_level));
                    lowBatteryNotified = true;
                }
            } else {
                if (lowBatteryNotified) {
                    engine.post("StateInfo", EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.LOW_BATTERY);
                    lowBatteryNotified = false;
                }
            }
            DebugInfo.setBattery(level + "%" + (charging ? "\u26A1" : ""));
            HashMap<String, Object> args = DebugInfo.getDebugMap();
            args.put("battery", batteryInfo);
            // The first run, at scheduling time, updates battery state only; reports start one
            // period later.
            if (!firstRun) {
                plgProto.sendCommand("state", AppUtils.mergeArgs(args));
            }
            firstRun = false;
        } catch (Exception ex) {
            AppLogger.error("StateInfo", "write", ex);
        }
    }
}
