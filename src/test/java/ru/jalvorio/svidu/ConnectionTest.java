/*
 * Drives a MainActivity launched through AppHost against a StandIn running ControlServer on a
 * loopback port. One test also runs a StandIn running MediaServer. Each test opens its StandIn in
 * try-with-resources, so the port is released when the test ends. It logs in through
 * AppHost.logIn, then polls the activity state, open dialogs, preferences or the server's printed
 * lines until a time limit runs out. Server commands are typed only after ready(), so they reach a
 * logged-in session.
 */
package ru.jalvorio.svidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.util.Map;

import app.common.PrefKey;
import app.core.EventType;
import app.debug.DebugInfo;
import app.debug.FileLogger;
import app.common.PrefStore;
import app.dialogs.AuthErrorDialog;
import app.dialogs.ErrorConnectionDialog;
import app.dialogs.ServerHostnameDialog;
import app.websocket.SettingsLoader;
import ru.jalvorio.svidu.ui.MainActivity;

/**
 * Logging in to the control server's stand-in on loopback, through the dialogs as a user fills
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Owns the app for one test: it is created in launch and closed in end, so every test starts
     * from a fresh launch.
     */
    private AppHost host;
    private MainActivity activity;

    @Before
    public void launch() {
        host = new AppHost(RuntimeEnvironment.getApplication());
        // Permissions are granted before launch, so the activity starts with them already granted.
        host.grantAll();
        activity = host.launch();
    }

    @After
    public void end() {
        host.close();
    }

    private boolean ready() throws Exception {
        // Polls for up to 15000 ms. The null check guards the moment before getState() holds a
        // state, and mode 4 is the value every test here waits for before acting.
        return AppHost.runUntil(15000, () -> activity.getState() != null && activity.getState().mode == 4);
    }

    @Test
    public void loginAndBindingReachTheReadyStateWithTheQrCode() throws Exception {
        try (StandIn server = new StandIn("ControlServer", "--password-hash", AppHost.passwordHash("secret"))) {
            AppHost.logIn(activity, server.port, "operator", "secret");
            assertTrue(ready());
            assertNotNull(activity.getState().qrCode);
            assertNotNull(((ImageView) activity.findViewById(R.id.scancodeImageViewId)).getDrawable());
            assertTrue(server.printed("received auth"));
            assertTrue(server.printed("received get_bind"));
        }
    }

    @Test
    public void aWrongPasswordGivesTheAuthErrorDialog() throws Exception {
        try (StandIn server = new StandIn("ControlServer", "--password-hash", AppHost.passwordHash("secret"))) {
            AppHost.logIn(activity, server.port, "operator", "guess");
            // The server only knows the hash of "secret", so "guess" is refused and the
            // AuthErrorDialog must open within 15 s.
            assertTrue(AppHost.runUntil(15000, AppHost.dialogOpen(activity, AuthErrorDialog.class)));
        }
    }

    @Test
    public void noServerGivesTheErrorDialogAndItsRetryConnects() throws Exception {
        // freePort gives a port with no listener yet, so the first login fails. The StandIn is
        // then started on that same port, and the dialog's positive button retries against it.
        int port = StandIn.freePort();
        AppHost.logIn(activity, port, "operator", "secret");
        assertTrue(AppHost.runUntil(15000, AppHost.dialogOpen(activity, ErrorConnectionDialog.class)));
        try (StandIn server = new StandIn("ControlServer", port, "--password-hash", AppHost.passwordHash("secret"))) {
            AppHost.click(activity, ErrorConnectionDialog.class, R.id.dialogPositiveButtons);
            assertTrue(ready());
        }
    }

    @Test
    public void theServersDisconnectIsFollowedByANewLogin() throws Exception {
        try (StandIn server = new StandIn("ControlServer", "--password-hash", AppHost.passwordHash("secret"))) {
            AppHost.logIn(activity, server.port, "operator", "secret");
            assertTrue(ready());
            server.type("disconnect");
            // A second "received auth" within 10 s shows the app logged in again by itself, and
            // ready() confirms it returned to mode 4.
            assertTrue(AppHost.runUntil(10000, () -> server.count("received auth") == 2));
            assertTrue(ready());
        }
    }

    @Test
    public void aMediaServerThatRefusesTheTokenIsTriedAgainOnlyAfterAPause() throws Exception {
        try (StandIn media = new StandIn("MediaServer", "--token", "another");
             StandIn server = new StandIn("ControlServer", "--password-hash", AppHost.passwordHash("secret"), "--media-server", "127.0.0.1:" + media.port)) {
            AppHost.logIn(activity, server.port, "operator", "secret");
            assertTrue(ready());
            // The MediaServer expects the token "another", so its checks fail. After the first
            // failure the test waits 3 s and allows fewer than 10 failures; retries every 300 ms
            // or faster would reach 10.
            assertTrue(media.waitFor("authorization failed", 10000));
            Thread.sleep(3000);
            assertTrue(media.count("authorization failed") < 10);
        }
    }

    @Test
    public void aServerSettingArrivesInThePreferences() throws Exception {
        try (StandIn server = new StandIn("ControlServer", "--password-hash", AppHost.passwordHash("secret"))) {
            AppHost.logIn(activity, server.port, "operator", "secret");
            assertTrue(ready());
            server.type("set_params BUFFER_TIME_SIZE 25");
            // 10 is only the default for a missing key, so reading 25 shows the value came from
            // the server. set_params_ok is then expected back.
            assertTrue(AppHost.runUntil(10000, () -> PrefStore.getInt(PrefKey.BUFFER_TIME_SIZE, 10) == 25));
            assertTrue(server.waitFor("received set_params_ok", 5000));
        }
    }

    @Test
    public void serverCommandsReachTheStateAndTheErrorReportReachesTheServer() throws Exception {
        try (StandIn server = new StandIn("ControlServer", "--password-hash", AppHost.passwordHash("secret"))) {
            AppHost.logIn(activity, server.port, "operator", "secret");
            assertTrue(ready());
            server.type("binded 17");
            assertTrue(AppHost.runUntil(10000, () -> "17".equals(activity.getState().scannerName)));
            server.type("gcore true");
            assertTrue(AppHost.runUntil(10000, () -> activity.getState().exitActive));
            // The test sends nothing itself; up to 20 s is allowed for the report's text to appear
            // in the server's output.
            FileLogger.report("COMMENT", "the picture freezes", null);
            assertTrue(AppHost.runUntil(20000, () -> server.printed("the picture freezes")));
        }
    }

    @Test
    public void aStoredLoginResumesTheWorkWithoutTheServer() throws Exception {
        try (StandIn server = new StandIn("ControlServer", "--password-hash", AppHost.passwordHash("secret"))) {
            AppHost.logIn(activity, server.port, "operator", "secret");
            assertTrue(ready());
            activity.getServiceChannel().post("test", EventType.ACTtoSRV_DISCONNECT);
            assertTrue(AppHost.runUntil(10000, () -> activity.getState().mode == 0));
        }
        // The server is closed by now and the new port has no listener, yet the stored login must
        // still bring the state to ready with a QR code.
        AppHost.logIn(activity, StandIn.freePort(), "operator", "secret");
        assertTrue(ready());
        assertNotNull(activity.getState().qrCode);
    }

    @Test
    public void aNullServerSettingRemovesTheKey() throws Exception {
        PrefStore.putStringNow(PrefKey.HOSTNAME, "old");
        SettingsLoader.applySettings(new JSONObject("{\"settings\":{\"HOSTNAME\":null}}"));
        assertFalse(PrefStore.contains(PrefKey.HOSTNAME));
    }

    /** The scans of that outcome ("ok" or "fail") that the state sent to the server counts. */
    private static int scans(String outcome) {
        // A missing barcode map or outcome map counts as 0 scans. The cast assumes count is held
        // as an Integer.
        Map<?, ?> barcode = (Map<?, ?>) DebugInfo.getDebugMap().get("barcode");
        Map<?, ?> stats = barcode == null ? null : (Map<?, ?>) barcode.get(outcome);
        return stats == null ? 0 : (Integer) stats.get("count");
    }

    @Test
    public void theStateCountsReadAndFailedScansApart() {
        // DebugInfo is reached through static calls, so counts from other tests can remain.
        // Comparing before and after checks that each call adds exactly 1.
        int read = scans("ok"), failed = scans("fail");
        DebugInfo.addBarcodeResult(true, 30);
        DebugInfo.addBarcodeResult(false, 70);
        assertEquals(read + 1, scans("ok"));
        assertEquals(failed + 1, scans("fail"));
    }

    @Test
    public void exitFinishesTheActivityAndStopsTheService() throws Exception {
        // No login happens in this test, so the wait is for the ServerHostnameDialog. Its negative
        // button is the exit checked below.
        AppHost.runUntil(5000, AppHost.dialogOpen(activity, ServerHostnameDialog.class));
        AppHost.click(activity, ServerHostnameDialog.class, R.id.dialogNegativeButtons);
        assertTrue(AppHost.runUntil(5000, activity::isFinishing));
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }
}
