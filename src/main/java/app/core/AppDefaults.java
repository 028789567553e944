package app.core;

import android.Manifest;

import ru.jalvorio.svidu.R;

import app.alerts.AlertUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import notifications.AlertType;

public class AppDefaults {
	
	public static final int[] frameRates = new int[]{ 8, 15, 20, 24, 30 };
	public static final int[] presetIds = new int[]{ 1, 2, 3, 5 };
	
	public static final String[] permissions = {
		Manifest.permission.CAMERA,
		Manifest.permission.INTERNET,
		Manifest.permission.ACCESS_WIFI_STATE,
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.MODIFY_AUDIO_SETTINGS,
		Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.VIBRATE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.CHANGE_WIFI_STATE,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.NFC
	};
	
	/**
	 * Parallel to languageCodes: entry i labels code i, so both arrays must keep the same order
	 * and length.
	 */
	public static final int[] languageLabels = new int[]{  R.string.russian, R.string.english, R.string.german };
	public static final String[] languageCodes = new String[]{  "ru", "en", "de" };
	
	/**
	 * Each block runs once per install, guarded by its own flag, which is written before the
	 * defaults. NOT_FIRST_START3 is a separate flag so the NFC defaults still apply where
	 * NOT_FIRST_START2 was already set.
	 */
	public static void initSettings() {
		// Set only when absent, so an existing choice survives restarts.
		if(!PrefStore.contains(PrefKey.DEBUG_LOGGING))
			PrefStore.putBooleanNow(PrefKey.DEBUG_LOGGING, true);
		if(!PrefStore.getBoolean(PrefKey.NOT_FIRST_START2)) {
			PrefStore.putBooleanNow(PrefKey.NOT_FIRST_START2,true);
			AlertUtils.saveToneId(AlertType.DISCONNECTED,40);
			// Durations are in milliseconds: 36000000 = 10 h, 3000 = 3 s, 1500 = 1.5 s.
			AlertUtils.saveValue(AlertType.DISCONNECTED, app.alerts.AlertType.TEXT, app.alerts.PrefKey.DURATION, 36000000);
			AlertUtils.saveValue(AlertType.DISCONNECTED, app.alerts.AlertType.TONE, app.alerts.PrefKey.DURATION, 36000000);
			AlertUtils.saveValue(AlertType.POWER_SAVE_MODE, app.alerts.AlertType.TEXT, app.alerts.PrefKey.DURATION, 36000000); // 10h
			AlertUtils.saveToneId(AlertType.SCAN_RESULT,37);
			AlertUtils.saveValue(AlertType.SCAN_RESULT, app.alerts.AlertType.TEXT, app.alerts.PrefKey.DURATION, 3000);
			AlertUtils.saveToneId(AlertType.SCANNER_DISCONNECTED,67);
			AlertUtils.saveToneId(AlertType.MESSAGE,29);
			AlertUtils.saveValue(AlertType.MESSAGE, app.alerts.AlertType.TEXT, app.alerts.PrefKey.DURATION, 300000); // 5m
			AlertUtils.saveToneId(AlertType.LOW_BATTERY,18);
			AlertUtils.saveToneId(AlertType.USBCAMERA,60);
		}
		if(!PrefStore.getBoolean(PrefKey.NOT_FIRST_START3)) {
			PrefStore.putBooleanNow(PrefKey.NOT_FIRST_START3,true);
			AlertUtils.saveToneId(AlertType.NFC,39);
			AlertUtils.saveEnabled(AlertType.NFC, app.alerts.AlertType.TONE, false);
			AlertUtils.saveValue(AlertType.NFC, app.alerts.AlertType.TEXT, app.alerts.PrefKey.DURATION, 1500);
		}
	}
	
}
