package ru.jalvorio.svidu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.BatteryManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLog;

import app.common.AppUtils;
import app.dialogs.AuthorizationDialog;
import app.dialogs.ServerHostnameDialog;

import app.core.AppDefaults;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.service.MyService;
import ru.jalvorio.svidu.ui.MainActivity;

/**
 * Android's part, as Robolectric plays it: the launcher starts MainActivity, the service is
 * created and its binder handed to bindService, and the permission request is answered as a user
 * who allows would.
 */
public class AppHost implements AutoCloseable {

    public final Application app;
    public final MyService service;
    /**
     * Set by launch and null until then.
     */
    public ActivityController<MainActivity> controller;
    /**
     * Set only by logInToStandIns.
     */
    public StandIn media, control;
    /**
     * The last request already answered, so that answerPermissions answers each request only once.
     */
    private ShadowActivity.PermissionsRequest answered;
    /** The real time up to which the device's clock has been moved on. */
    private static long clockMoved;

    public AppHost(Application app) {
        this.app = app;
        // Resetting here keeps the first runUntil of a test from moving the clock by the whole
        // time since the previous test.
        clockMoved = System.currentTimeMillis();
        // Setting the system property log to true sends Robolectric's log to standard output.
        if (Boolean.getBoolean("log"))
            org.robolectric.shadows.ShadowLog.stream = System.out;
        // A phone has a charged battery.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        HostCamera.install();
        // Its microphone hears silence, delivered as fast as it is spoken.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int speak(int bytes) {
                try {
                    // Sleeps as long as the bytes take to record as 16-bit samples: at 44100 Hz
                    // mono, 8820 bytes take 8820000 / 88200 = 100 ms.
                    Thread.sleep(bytes * 1000L / (record.getSampleRate() * record.getChannelCount() * 2));
                } catch (InterruptedException ignored) {
                }
                // Every read reports the full size requested and leaves the caller's array or
                // buffer untouched.
                return bytes;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return speak(size);
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Shorts count as two bytes each for the delay, and the byte count is halved back
                // for the result.
                return speak(size * 2) / 2;
            }

            @Override
            public int readInDirectBuffer(java.nio.ByteBuffer data, int size, boolean blocking) {
                return speak(size);
            }
        });
        service = Robolectric.buildService(MyService.class).create().get();
        // Registering this binder for the service's component is what lets the activity's
        // bindService reach the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(new Intent(app, MyService.class)));
    }

    public MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only create runs here, so that the dismissAll below can act on the activity before it
        // starts and resumes.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).create();
        // The dialogs' registry is static: an earlier test's in this sandbox are forgotten.
        AppDialogFragment.dismissAll(controller.get());
        controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    /**
     * Starts both stand-ins, the control one naming the media one and taking these further
     * arguments, launches the app and logs in to the ready state.
     */
    public MainActivity logInToStandIns(String... controlArgs) throws Exception {
        String token = passwordHash("secret");
        media = new StandIn("MediaServer", "--token", token);
        String[] args = {"--password-hash", token, "--media-server", "127.0.0.1:" + media.port};
        String[] all = java.util.Arrays.copyOf(args, args.length + controlArgs.length);
        System.arraycopy(controlArgs, 0, all, args.length, controlArgs.length);
        control = new StandIn("ControlServer", all);
        // Permissions are granted before launch, so the login does not wait on a permission
        // prompt.
        grantAll();
        final MainActivity activity = launch();
        logIn(activity, control.port, "operator", "secret");
        // Waits up to 15 s for the activity's state to reach mode 4; the null check covers a state
        // that is not yet set.
        if (!runUntil(15000, () -> activity.getState() != null && activity.getState().mode == 4))
            throw new AssertionError("not ready");
        return activity;
    }

    /**
     * Ends the activity and the service, with the service's threads and connections, and the
     * stand-ins.
     */
    @Override
    public void close() {
        // Skipped when a test has already destroyed the activity; this expects launch to have been
        // called.
        if (!controller.get().isDestroyed())
            controller.pause().stop().destroy();
        service.onDestroy();
        // The service lets its connections go on its own thread; the sandbox's reset would drop
        // that END if it were still queued, and the connection would live on into the next test.
        long end = System.currentTimeMillis() + 5000;
        try {
            // Polls every 10 ms for up to 5 s; an interrupt ends the wait early.
            while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end)
                Thread.sleep(10);
        } catch (InterruptedException ignored) {
        }
        if (control != null)
            control.close();
        if (media != null)
            media.close();
    }

    /**
     * Grants what MainActivity asked for, as the system's prompt would, and tells it.
     */
    public void answerPermissions() {
        ShadowActivity activity = shadowOf((Activity) controller.get());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // Does nothing when there is no request or the request was already answered.
        if (request == null || request == answered)
            return;
        answered = request;
        // The shadow grants come first, so checks made while the result is handled see the
        // permissions as granted.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Every requested permission is answered as granted, under the request's own code.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public void grantAll() {
        // Grants the whole AppDefaults list with no prompt; unlike answerPermissions, it calls no
        // activity callback.
        shadowOf(app).grantPermissions(AppDefaults.permissions);
    }

    /**
     * Runs the main looper, while other threads work, until the condition holds or the time is up.
     * The device's clock runs as a phone's: each step moves it on by the real time that passed, so
     * delayed messages on every looper run when they are due.
     */
    public static boolean runUntil(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The body runs at least once, so even a time of 0 checks the condition once.
        do {
            long now = System.currentTimeMillis();
            // For example, if 35 ms of real time passed since the last step, the main looper is
            // idled for 35 ms of device time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockMoved));
            // Stored statically so the next step, in this call or any later one, continues from
            // here.
            clockMoved = now;
            if (condition.call())
                return true;
            // The pause gives the app's other threads time to work between checks.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Returns false only once the deadline passes without the condition ever holding.
        return false;
    }

    /**
     * The open dialog of that class, as a user sees it.
     */
    public static Dialog dialog(Activity activity, Class<?> dialogClass) {
        // Expects the dialog to be open; the fragment is found through AppDialogFragment's
        // registry.
        return ((DialogFragment) AppDialogFragment.findFragment(activity, dialogClass)).getDialog();
    }

    /**
     * The views of that class in the open dialog, in the order a user reads them.
     */
    public static <T extends View> List<T> views(Activity activity, Class<?> dialogClass, Class<T> viewClass) {
        List<T> found = new ArrayList<>();
        collect(dialog(activity, dialogClass).getWindow().getDecorView(), viewClass, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> viewClass, List<T> found) {
        // Pre-order: a view is added before its children, and the children follow in index order.
        if (viewClass.isInstance(view))
            found.add(viewClass.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), viewClass, found);
    }

    public static void click(Activity activity, Class<?> dialogClass, int buttonId) {
        // The button is looked up inside the dialog, not in the activity.
        dialog(activity, dialogClass).findViewById(buttonId).performClick();
    }

    /**
     * Clicks the view of the open dialog that shows this text, or this label and a value after
     * ": ", as a menu item is picked.
     */
    public static void clickText(Activity activity, Class<?> dialogClass, String text) {
        for (TextView view : views(activity, dialogClass, TextView.class))
            if (!(view instanceof CompoundButton) && (view.getText().toString().equals(text) || view.getText().toString().startsWith(text + ": "))) {
                view.performClick();
                return;
            }
        // Fails the test, naming the dialog that lacked the text.
        throw new AssertionError("no \"" + text + "\" in " + dialogClass.getSimpleName());
    }

    /**
     * Moves a seek bar of the open dialog as a user's finger would.
     */
    public static void slide(Activity activity, Class<?> dialogClass, int index, int progress) {
        // index counts only seek bars, in the order that views returns them.
        SeekBar bar = views(activity, dialogClass, SeekBar.class).get(index);
        bar.setProgress(progress);
        // The listener is called directly with fromUser true, as a drag would report it, because
        // setProgress alone is not a user change.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * Whether the app's event log shows this event handled, as "SOURCE > TARGET EVENT", within 3 s.
     */
    public static boolean posted(final String event) throws Exception {
        return runUntil(3000, () -> {
            // Any MSG log from earlier in the test counts, so an event logged before this call is
            // found at once. The leading space makes the name start a word, so " TO_NOTIFY_ENGINE"
            // does not match "X_TO_NOTIFY_ENGINE".
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MSG"))
                if (item.msg.contains(" " + event))
                    return true;
            return false;
        });
    }

    /**
     * Enters the server's address without TLS, as the stand-ins speak plain TCP, and logs in.
     */
    public static void logIn(Activity activity, int port, String user, String password) throws Exception {
        logIn(activity, "127.0.0.1:" + port, user, password);
    }

    public static void logIn(Activity activity, String address, String user, String password) throws Exception {
        // The wait's result is ignored; if the dialog never opens, the lookups below fail.
        runUntil(5000, dialogOpen(activity, ServerHostnameDialog.class));
        // The first text field takes the address, and the second check box is cleared.
        views(activity, ServerHostnameDialog.class, EditText.class).get(0).setText(address);
        views(activity, ServerHostnameDialog.class, CheckBox.class).get(1).setChecked(false);
        click(activity, ServerHostnameDialog.class, R.id.dialogPositiveButtons);
        runUntil(5000, dialogOpen(activity, AuthorizationDialog.class));
        // The fields are taken in order: user name first, then password.
        List<EditText> fields = views(activity, AuthorizationDialog.class, EditText.class);
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        click(activity, AuthorizationDialog.class, R.id.dialogPositiveButtons);
    }

    /**
     * The hash the login dialog sends for a password.
     */
    public static String passwordHash(String password) {
        // Puts a fixed prefix before the password and hashes the result with AppUtils.hashSha256.
        return AppUtils.hashSha256("SALT_PLACEHOLDER" + password);
    }

    public static Callable<Boolean> dialogOpen(final Activity activity, final Class<?> dialog) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True once AppDialogFragment's registry holds a fragment of that class for the
                // activity, which suits runUntil.
                return AppDialogFragment.findFragment(activity, dialog) != null;
            }
        };
    }
}
