package app.common;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import app.debug.FileLogger;
import ru.jalvorio.svidu.app.App;
import ru.jalvorio.svidu.ui.MainActivity;

/**
 * Logs to the system log and, while DEBUG_LOGGING is on, to FileLogger's file. Toasts and fatal
 * errors reach the screen through MainController's local broadcast.
 */
public class AppLogger {

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        write("E", tag, msg, tr);
    }

    public static void errorMessage(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
        write("I", tag, msg, tr);
    }

    public static void infoMessage(String tag, String msg) {
        info(tag, msg, null);
    }

    /**
     * Also opens the error report dialog on the main screen.
     */
    public static void fatal(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
        broadcast(new Intent(MainActivity.class.getName()).putExtra("command", "error")
                .putExtra("error", tag + ": " + msg).putExtra("throwable", tr != null ? Log.getStackTraceString(tr) : null));
    }

    public static void toast(String text) {
        broadcast(new Intent(MainActivity.class.getName()).putExtra("command", "toast").putExtra("text", text));
    }

    private static void broadcast(Intent intent) {
        if (App.getContext() != null)
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
    }

    private static void write(String level, String tag, String msg, Throwable tr) {
        try {
            if (App.getContext() != null && PrefStore.getBoolean(PrefKey.DEBUG_LOGGING))
                FileLogger.write(level + "/" + tag + ": " + msg + (tr != null ? "\n" + Log.getStackTraceString(tr) : ""));
        } catch (Exception e) {
            Log.w("AppLogger", "write", e);
        }
    }
}
