package service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import app.common.AppLogger;

import ru.jalvorio.svidu.app.App;

/**
 * Holds CPU and Wi-Fi wake locks.
 */
public class WakeLockHolder {
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;

	public void releaseLocks() {
		try {
			// Either lock stays null if acquireLocks never ran or its system service was
			// unavailable.
			if (wakeLock != null)
				wakeLock.release();
			if (wifiLock != null)
				wifiLock.release();
		} catch (Exception e) {
			AppLogger.error("Locks", "close", e);
		}
	}

	@SuppressLint("InvalidWakeLockTag")
	public void acquireLocks() {
		try {
			PowerManager pm = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mobicam_cpu");
				// One year in milliseconds: 365*24*60*60*1000 = 31,536,000,000. That is past int
				// range, so each factor is long to keep the product from overflowing.
				wakeLock.acquire(365L*24L*60L*60L*1000L);
			}
			WifiManager wm = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mobicam_wifi");
				wifiLock.acquire();
			}
		} catch (Exception e) {
			AppLogger.error("Locks", "open", e);
		}
	}
}
