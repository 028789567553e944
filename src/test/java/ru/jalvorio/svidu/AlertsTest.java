package ru.jalvorio.svidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.alerts.AlertTimerTask;
import app.alerts.AlertUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import app.core.EventType;
import notifications.AlertType;
import notifications.NotificationEngine;
import notifications.NotifyCommand;
import ru.jalvorio.svidu.ui.MainActivity;

/**
 * Alerts raised by the servers' commands and the phone's signals, on the main screen and on each
 * enabled channel.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private AppHost host;
    private MainActivity activity;
    private StandIn media, control;

    private void logIn() throws Exception {
        host = new AppHost(RuntimeEnvironment.getApplication());
        activity = host.logInToStandIns();
        media = host.media;
        control = host.control;
    }

    @After
    public void end() {
        // host stays null when a test builds none, as the engine test does, so there is nothing to
        // close.
        if (host != null)
            host.close();
    }

    /**
     * Polls for up to 10 s until the alarm panel is visible and shows exactly this text.
     */
    private boolean alarmShows(String text) throws Exception {
        return AppHost.runUntil(10000, () -> activity.findViewById(R.id.layoutAlarmId).getVisibility() == View.VISIBLE
                && text.equals(((TextView) activity.findViewById(R.id.textViewAlarmId)).getText().toString()));
    }

    @Test
    public void aMessageIsShownAndGivenOnEachEnabledChannel() throws Exception {
        logIn();
        // Only vibration and voice are enabled here, yet a tone is also expected to play.
        AlertUtils.saveEnabled(AlertType.MESSAGE, app.alerts.AlertType.VIBRO, true);
        AlertUtils.saveEnabled(AlertType.MESSAGE, app.alerts.AlertType.VOICE, true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        control.type("message Meet at gate 4");
        assertTrue(alarmShows("Meet at gate 4"));
        assertTrue(AppHost.runUntil(5000, () -> !ShadowToneGenerator.getPlayedTones().isEmpty()));
        // Only the first tone played is checked, by its type.
        assertEquals(29, ShadowToneGenerator.getPlayedTones().get(0).type());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(AppHost.runUntil(5000, () -> shadowOf(vibrator).isVibrating()));
        // The phone's speech engine starts, as it does on its own thread.
        assertTrue(AppHost.runUntil(5000, () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test reports a successful init itself, and the spoken text is checked only after
        // that.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Meet at gate 4", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void aLowBatteryRaisesItsAlertAtLogin() throws Exception {
        // The threshold is stored before login. AppHost sets the battery to 80, so a threshold of
        // 90 is already crossed when the app starts.
        PrefStore.putIntNow(PrefKey.NOTIF_BATTERY_LEVEL, 90);
        logIn();
        assertTrue(alarmShows(activity.getString(R.string.low_battery_level)));
    }

    @Test
    public void losingTheServerRaisesTheBlockingDisconnectedAlert() throws Exception {
        logIn();
        control.close();
        assertTrue(alarmShows(activity.getString(R.string.server_disconnected)));
        // With the action buttons gone, the alert blocks the screen.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonsLayoutId).getVisibility());
    }

    @Test
    public void theAlarmButtonResetsTheAlert() throws Exception {
        logIn();
        control.type("message Call the office");
        assertTrue(alarmShows("Call the office"));
        activity.findViewById(R.id.buttonAlarmId).performClick();
        // The click hides the panel at once and tells the engine; the second message then proves
        // an alert can be raised again after the reset.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAlarmId).getVisibility());
        assertTrue(AppHost.posted("TO_NOTIFY_ENGINE"));
        control.type("message Again");
        assertTrue(alarmShows("Again"));
    }

    @Test
    public void powerSaveBlocksTheScreenUntilItEnds() throws Exception {
        logIn();
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The mode is switched in the shadow and then announced by broadcast; once it is off and
        // announced again, the panel must go.
        shadowOf(power).setIsPowerSaveMode(true);
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertTrue(alarmShows(activity.getString(R.string.power_save_mode)));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonsLayoutId).getVisibility());
        shadowOf(power).setIsPowerSaveMode(false);
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertTrue(AppHost.runUntil(10000, () -> activity.findViewById(R.id.layoutAlarmId).getVisibility() == View.GONE));
    }

    @Test
    public void anNfcTagReachesTheMediaServerAsFormat7() throws Exception {
        PrefStore.putBooleanNow(PrefKey.NFC_ENABLE, true);
        logIn();
        host.controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        assertTrue(AppHost.runUntil(10000, () -> media.printed("format 7 flags 0x0") && media.printed("nfc_id")));
    }

    @Test
    public void aVolumeKeyAsksToResendTheLastEvent() throws Exception {
        logIn();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(AppHost.posted("ACTtoSRV_RESEND_LAST_EVENT"));
    }

    @Test
    public void aVolumeKeyWhileThePermissionPromptShowsIsIgnored() throws Exception {
        // No grantAll here, so the activity launches with the permission prompt still open.
        host = new AppHost(RuntimeEnvironment.getApplication());
        activity = host.launch();
        // The key event must still be reported as consumed.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    /**
     * The engine's queue, with the texts it announces.
     */
    private static class Announced implements app.core.EventListener {
        /**
         * Gathers, in arrival order, the first argument of each ALMtoACT_ALERT, or "-" when the
         * event has none.
         */
        final List<String> texts = new ArrayList<>();

        @Override
        public void onEvent(String source, EventType type, Object... args) {
            if (type == EventType.ALMtoACT_ALERT)
                texts.add(args.length > 0 ? (String) args[0] : "-");
        }
    }

    @Test
    public void aNewScanResultRunsAtOnceAndALateStopRestartsNothing() throws Exception {
        // The engine is built directly with no AppHost, so end has nothing to close.
        host = null;
        Announced announced = new Announced();
        // The parent's listener does nothing; only the screen dispatcher records announcements.
        EventDispatcher parent = new EventDispatcher("parent", (s, t, a) -> { }, false);
        NotificationEngine engine = new NotificationEngine(parent);
        engine.setListener(new EventDispatcher("screen", announced, false));
        // A scan result is announced as the scan_result string, a colon and CRLF, and then its
        // text.
        String scan = activityString(R.string.scan_result) + ":\r\n";
        engine.handleCommand(new Object[]{NotifyCommand.EVENT, AlertType.SCAN_RESULT, "A"});
        engine.handleCommand(new Object[]{NotifyCommand.EVENT, AlertType.MESSAGE, "M"});
        engine.handleCommand(new Object[]{NotifyCommand.EVENT, AlertType.SCAN_RESULT, "B"});
        // A condition that never holds just lets the loopers and the clock run for 200 ms.
        AppHost.runUntil(200, () -> false);
        // B, queued last behind M, is announced first: a new scan result runs at once.
        assertEquals(scan + "B", announced.texts.get(announced.texts.size() - 1));
        engine.handleCommand(new Object[]{NotifyCommand.RESET});
        AppHost.runUntil(200, () -> false);
        // After RESET, the pending message M gets its turn.
        assertEquals("M", announced.texts.get(announced.texts.size() - 1));
        int before = announced.texts.size();
        // The STOPED of a task no longer queued, as one taken off by RESET posts it.
        engine.handleCommand(new Object[]{NotifyCommand.STOPED, new AlertTimerTask(engine, parent, AlertType.MESSAGE, null, null, "gone")});
        AppHost.runUntil(200, () -> false);
        // A STOPED for a task the engine no longer holds must announce nothing.
        assertEquals(before, announced.texts.size());
        // The engine is released by the test itself, as no host tears anything down here.
        engine.release();
    }

    private static String activityString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
