package app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import androidcompat.ResourceParser;
import qrcode.QrWriter;
import ru.jalvorio.svidu.app.App;

public class AppUtils {

    /**
     * A socket to the address, wrapped in TLS while USE_TLS_CONNECTION is on.
     */
    public static Socket connect(SocketAddress address, int timeoutMs) throws IOException {
        Socket socket = new Socket();
        socket.connect(address, timeoutMs);
        if (!PrefStore.getBooleanOr(PrefKey.USE_TLS_CONNECTION, true))
            return socket;
        InetSocketAddress inet = (InetSocketAddress) address;
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, inet.getHostString(), inet.getPort(), true);
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    public static HashMap<String, Object> getBatteryInfo() {
        BatteryManager battery = (BatteryManager) App.getContext().getSystemService(Context.BATTERY_SERVICE);
        HashMap<String, Object> info = new HashMap<>();
        info.put("level", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        info.put("charging", battery.isCharging());
        return info;
    }

    /**
     * The SHA-256 of the device's ANDROID_ID: 32 bytes, or 64 hex digits as getDeviceKey.
     */
    public static byte[] getDeviceKeyBytes() {
        String id = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return sha256Bytes(id != null ? id : "");
    }

    public static String getDeviceKey() {
        return toHex(getDeviceKeyBytes());
    }

    public static String getLocale() {
        return App.getContext().getResources().getConfiguration().locale.toString();
    }

    /**
     * The "text" of a server message, or "" when it has none.
     */
    public static String getText(JSONObject message) {
        return getTextOr(message, "");
    }

    public static String getTextOr(JSONObject message, String defValue) {
        return message.optString("text", defValue);
    }

    public static byte[] sha256Bytes(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hashSha256(String text) {
        return toHex(sha256Bytes(text));
    }

    public static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data)
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * The binding code as a QR code, one pixel a module.
     */
    public static Bitmap makeBarcode(String code) {
        try {
            BitMatrix matrix = new QrWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            return bitmap;
        } catch (Exception e) {
            AppLogger.error("AppUtils", "makeBarcode", e);
            return null;
        }
    }

    /**
     * The map as key, value, key, value..., the form sendCommand takes.
     */
    public static Object[] mergeArgs(HashMap<String, Object> map) {
        Object[] args = new Object[map.size() * 2];
        int i = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            args[i++] = entry.getKey();
            args[i++] = entry.getValue();
        }
        return args;
    }

    /**
     * A text such as "@string/name" becomes the resource's text; other texts stay.
     */
    public static String resolveResources(String text) {
        return ResourceParser.resolveString(App.getContext(), text, null);
    }

    public static String toStringOrNull(Object value) {
        return value != null ? value.toString() : null;
    }
}
