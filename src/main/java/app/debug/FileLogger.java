package app.debug;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.jalvorio.svidu.app.App;

/**
 * The app's log file, written while started, and the error report that carries its end and
 * DeviceInfo to the control server.
 */
public class FileLogger {

    private static final int REPORT_LOG_SIZE = 64 * 1024;
    private static FileWriter writer;

    private static File getFile() {
        return new File(App.getContext().getFilesDir(), "log.txt");
    }

    public static synchronized void start() {
        try {
            if (writer == null)
                writer = new FileWriter(getFile(), true);
        } catch (IOException e) {
            Log.e("FileLogger", "start", e);
        }
    }

    public static synchronized void stop() {
        try {
            if (writer != null)
                writer.close();
        } catch (IOException e) {
            Log.e("FileLogger", "stop", e);
        }
        writer = null;
    }

    public static synchronized void write(String line) throws IOException {
        if (writer != null) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\n");
            writer.flush();
        }
    }

    /**
     * Sends the report through PluginProtocol, which stores it while offline.
     */
    public static void report(String tag, String text, Throwable tr) {
        StringBuilder report = new StringBuilder(tag).append(": ").append(text).append('\n');
        if (tr != null)
            report.append(Log.getStackTraceString(tr)).append('\n');
        report.append(DeviceInfo.getDeviceInfo()).append('\n').append(readLogEnd());
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(
                new Intent("ru.jalvorio.svidu.service.plugin.PluginProto").putExtra("error", report.toString()));
    }

    private static synchronized String readLogEnd() {
        try (RandomAccessFile file = new RandomAccessFile(getFile(), "r")) {
            long start = Math.max(0, file.length() - REPORT_LOG_SIZE);
            byte[] data = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(data);
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
