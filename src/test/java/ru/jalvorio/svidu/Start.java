/*
 * run launches MainActivity through AppHost and keeps the app running in 100 ms steps until the
 * deadline, approving permission prompts at each step. With a server it first waits for the
 * address dialog, logs in, waits for mode 4, taps the named views and picks the event. These waits
 * do not check the deadline, so a run can last longer than seconds. writeScreen then draws the
 * activity's window, and the latest open dialog on top of it, into one bitmap.
 */
package ru.jalvorio.svidu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

import app.dialogs.ServerHostnameDialog;
import app.event.EventDialog;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.ui.MainActivity;

/**
 * Starts the app as the launcher would, in Robolectric, and lets it run: the README's start
 * command. -Dseconds sets how long (10 by default), -Dscreen the PNG that gets what the screen
 * shows at the end (target/screen.png). With -Dserver=host:port (and -Duser, -Dpassword) a user
 * enters that control server's address, without TLS, and logs in; then taps, a second apart, the
 * main screen's views named in -Dtaps (ids of R.id, comma-separated), and with -Devent picks that
 * event in the events dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land")
public class Start {

    @Test
    public void run() throws Exception {
        // The app's log goes to standard output, where the run is watched.
        ShadowLog.stream = System.out;
        AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        final MainActivity activity = host.launch();
        long end = System.currentTimeMillis() + Long.getLong("seconds", 10) * 1000;
        String server = System.getProperty("server");
        if (server != null) {
            // Each 100 ms step also approves permission prompts, until the address dialog is found
            // or the deadline passes.
            while (AppDialogFragment.findFragment(activity, ServerHostnameDialog.class) == null && System.currentTimeMillis() < end) {
                AppHost.runUntil(100, () -> false);
                allowPermissions(host);
            }
            AppHost.logIn(activity, server, System.getProperty("user", "operator"), System.getProperty("password", ""));
            AppHost.runUntil(15000, () -> activity.getState().mode == 4);
            // An empty taps gives one empty name, which the check below skips; each tap comes one
            // second after the one before.
            for (String id : System.getProperty("taps", "").split(",")) {
                AppHost.runUntil(1000, () -> false);
                if (!id.isEmpty())
                    activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
            }
            String event = System.getProperty("event");
            if (event != null && AppHost.runUntil(5000, AppHost.dialogOpen(activity, EventDialog.class)))
                AppHost.clickText(activity, EventDialog.class, event);
        }
        while (System.currentTimeMillis() < end) {
            AppHost.runUntil(100, () -> false);
            allowPermissions(host);
        }
        writeScreen(activity, System.getProperty("screen", "target/screen.png"));
    }

    /**
     * A user who allows clicks Allow in the app's PermissionDialog, then in the system's prompt.
     */
    private static void allowPermissions(AppHost host) {
        // Only the latest dialog is looked at, and only its positive button when its text is the
        // app's allow string, so other dialogs are left alone.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View allow = dialog.findViewById(R.id.dialogPositiveButtons);
            if (allow instanceof Button && ((Button) allow).getText().toString().equals(host.app.getString(R.string.allow)))
                allow.performClick();
        }
        // Then the system's permission request is answered through AppHost.
        host.answerPermissions();
    }

    private static void writeScreen(MainActivity activity, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A dialog draws in its own window, outside the activity's decor view, so it is drawn over
        // that view, centred: a 400x200 dialog on a 1000x600 screen is moved by 300, 200.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + path);
    }
}
