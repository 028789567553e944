/*
 * Builds a plain-text diagnostic report from device, display, memory, Wi-Fi and preference data,
 * and clears the logcat buffer along the way. getDeviceInfo fills one StringBuffer per section
 * with appendField and attaches each with appendSection, in the order MISC, IDS, SOFT, DEVICE,
 * DISPLAY, MEMORY, WIFI, PREF, BUILD_TIME. Each section is gathered in its own try block, so a
 * failing query only cuts that section short while the rest of the report is still built. The
 * Wi-Fi manager fetched for IDS is reused for WIFI.
 */
package app.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import app.common.AppLogger;
import app.common.PrefStore;
import ru.jalvorio.svidu.app.App;

public class DeviceInfo
{
   /**
    * Writes one line of name, colon and value. A null value prints as null; CR is removed and LF
    * becomes CR, so a multi-line value stays on one LF-terminated line: a, CR LF, b becomes a, CR,
    * b.
    */
   private static void appendField(StringBuffer sb, String name, String value)
   {
      if(value == null)
         value = "null";

      value = value.replace("\r", "");
      value = value.replace("\n", "\r");

      sb.append(name).append(": ").append(value).append("\n");
   }

   /**
    * Appends a blank line, the name framed in dashes and brackets followed directly by the value's
    * length, a newline and then the value. Example: IDS with a 5-character value gives -----[ IDS
    * ]-----5 on its own line, then the value.
    */
   private static void appendSection(StringBuffer sb, String name, String value)
   {
      try
      {
         if(value == null)
            value = "null";

         sb.append("\n" + "-----[ " + name + " ]-----" + Integer.toString(value.length()) + "\n" + value);
      }
      catch(Exception e)
      {
         AppLogger.info("DebugStat", "add", e);
      }
   }

   /**
    * Runs logcat -c and blocks on one readLine until the command writes or ends its output, then
    * destroys the process; IO errors are ignored.
    */
   private static void clearLogcat()
   {
      BufferedReader readerInput = null;
      try
      {
         Process process = Runtime.getRuntime().exec("logcat -c");
         readerInput = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
         readerInput.readLine();
         // Frees the process and its other streams once its output is done.
         process.destroy();
      }
      catch(IOException e)
      {
      }
      // The reader is closed outside the try, so it is released even when the read failed after it
      // was made.
      if(readerInput != null)
         try
         {
            readerInput.close();
         }
         catch(IOException e)
         {}
   }

   /**
    * Returns whatever was built; an exception outside the per-section blocks ends the report early
    * but still returns the text gathered so far.
    */
   public static String getDeviceInfo()
   {
      StringBuffer statInfo = new StringBuffer();
      try
      {
         // Start time of the build; BUILD_TIME reports the elapsed milliseconds, which include
         // clearing logcat.
         long buildtime = System.currentTimeMillis();
         SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US);
         Context appContext = App.getInstance().getApplicationContext();

         // timestamp
         appendSection(statInfo, "MISC", format.format(new Date()));

         // ID's
         StringBuffer idsInfo = new StringBuffer();
         try
         {
            String ANDROID_ID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            appendField(idsInfo, "ANDROID_ID", ANDROID_ID);
         }
         catch(Exception ex)
         {
            AppLogger.info("DebugStat", "idSection", ex);
            appendField(idsInfo, "ANDROID_ID", null);
         }
         // Declared outside the IDS block so the WIFI section can reuse it; it stays null when the
         // lookup failed, leaving WIFI empty.
         WifiManager wm = null;
         try
         {
            wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if(wm != null)
            {
               WifiInfo info = wm.getConnectionInfo();
               // The MAC field is left out when no connection info is returned.
               if(info != null)
               {
                  String macAddress = info.getMacAddress();
                  appendField(idsInfo, "MAC_ID", macAddress);
               }
            }
         }
         catch(Exception ex)
         {
            AppLogger.info("DebugStat", "WiFi MAC", ex);
         }
         appendSection(statInfo, "IDS", idsInfo.toString());

         // software info
         StringBuffer softInfo = new StringBuffer();
         try
         {
            // Fixed values written as text rather than read from the build.
            appendField(softInfo, "APPLICATION_ID", "com.example.viewer");
            appendField(softInfo, "VERSION_CODE", "132");
            appendField(softInfo, "VERSION_NAME", "0.132");
            appendField(softInfo, "BUILD_TYPE", "release");
            appendField(softInfo, "DEBUG", "false");
         }
         catch(Exception ex)
         {
            AppLogger.info("DebugStat", "softSection", ex);
         }
         appendSection(statInfo, "SOFT", softInfo.toString());

         // device info
         StringBuffer deviceInfo = new StringBuffer();
         try
         {
            appendField(deviceInfo, "MODEL", Build.MODEL);
            appendField(deviceInfo, "BRAND", Build.BRAND);
            appendField(deviceInfo, "OS_VERSION", System.getProperty("os.version"));
            appendField(deviceInfo, "OS_BUILD", Build.VERSION.INCREMENTAL);
            appendField(deviceInfo, "OS_API_LEVEL", "" + Build.VERSION.SDK_INT);
            appendField(deviceInfo, "OS_RELEASE", Build.VERSION.RELEASE);
            appendField(deviceInfo, "DEVICE", Build.DEVICE);
            appendField(deviceInfo, "PRODUCT", Build.PRODUCT);
            appendField(deviceInfo, "DISPLAY", Build.DISPLAY);
            appendField(deviceInfo, "CPU_ABI", Build.CPU_ABI);
            appendField(deviceInfo, "CPU_ABI2", Build.CPU_ABI2);
            appendField(deviceInfo, "UNKNOWN", Build.UNKNOWN);
            appendField(deviceInfo, "HARDWARE", Build.HARDWARE);
            appendField(deviceInfo, "ID", Build.ID);
            appendField(deviceInfo, "MANUFACTURER", Build.MANUFACTURER);
            appendField(deviceInfo, "SERIAL", Build.SERIAL);
            appendField(deviceInfo, "USER", Build.USER);
            appendField(deviceInfo, "HOST", Build.HOST);
         }
         catch(Exception ex)
         {
            AppLogger.info("DebugStat", "deviceSection", ex);
         }
         appendSection(statInfo, "DEVICE", deviceInfo.toString());

         // display
         StringBuffer displayInfo = new StringBuffer();
         try
         {
            WindowManager wmgr = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dMetrics = new DisplayMetrics();
            Display defaultDisplay = wmgr.getDefaultDisplay();
            defaultDisplay.getMetrics(dMetrics);

            // Numeric metrics become text by concatenating them with an empty string.
            appendField(displayInfo, "DENSITY", dMetrics.density + "");
            appendField(displayInfo, "DENSITY_DPI", dMetrics.densityDpi + "");
            appendField(displayInfo, "WIDTH", dMetrics.widthPixels + "");
            appendField(displayInfo, "HEIGHT", dMetrics.heightPixels + "");
            appendField(displayInfo, "SCALED_DENSITY", dMetrics.scaledDensity + "");
            appendField(displayInfo, "XDPI", dMetrics.xdpi + "");
            appendField(displayInfo, "YDPI", dMetrics.ydpi + "");
         }
         catch(Exception ex)
         {
            AppLogger.info("DebugStat", "displaySection", ex);
         }
         appendSection(statInfo, "DISPLAY", displayInfo.toString());

         // allocated memory info
         StringBuffer memoryInfo = new StringBuffer();
         try
         {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager manager = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            manager.getMemoryInfo(mi);
            // Bytes divided by 0x100000 (1,048,576) give whole megabytes, rounded down:
            // 3,221,225,472 bytes gives 3072Mb.
            appendField(memoryInfo, "TOTAL", (mi.totalMem / 0x100000L) + "Mb");
            appendField(memoryInfo, "AVAIL", (mi.availMem / 0x100000L) + "Mb");
            appendField(memoryInfo, "LOW", "" + mi.lowMemory);
         }
         catch(Exception ex)
         {
            AppLogger.info("DebugStat", "memorySection", ex);
         }
         appendSection(statInfo, "MEMORY", memoryInfo.toString());

         // WiFi info
         StringBuffer wifiInfo = new StringBuffer();
         if(wm != null)
         {
            try
            {
               appendField(wifiInfo, "ENABLED", "" + wm.isWifiEnabled());
               appendField(wifiInfo, "STATE", Integer.toString(wm.getWifiState()));
               appendField(wifiInfo, "SPEED", "" + wm.getConnectionInfo().getLinkSpeed());
            }
            catch(Exception ex)
            {
               AppLogger.info("DebugStat", "wifiSection", ex);
            }
         }
         appendSection(statInfo, "WIFI", wifiInfo.toString());

         // preference values
         StringBuffer prefBuffer = new StringBuffer();
         try
         {
            SharedPreferences pref = PrefStore.getPrefs();
            Map<String, ?> prefs = pref.getAll();
            // Keys are sorted so preferences appear alphabetically; a null value makes toString
            // throw, ending the section after the keys before it.
            String[] keysArray = prefs.keySet().toArray(new String[prefs.size()]);
            Arrays.sort(keysArray);
            for(String key : keysArray)
               if(key != null)
                  appendField(prefBuffer, key, prefs.get(key).toString());
         }
         catch(Exception ex)
         {
            AppLogger.info("DebugStat", "prefSection", ex);
         }
         appendSection(statInfo, "PREF", prefBuffer.toString());

         // clear logcat buffer
         clearLogcat();

         // ending
         StringBuffer buildInfo = new StringBuffer();
         // Elapsed milliseconds since buildtime, taken after every other section and the logcat
         // clear.
         appendField(buildInfo, "INTERVAL", "" + (System.currentTimeMillis() - buildtime));
         appendSection(statInfo, "BUILD_TIME", buildInfo.toString());
      }
      catch(Exception ex)
      {
         AppLogger.info("DebugStat", "getDeviceInfo", ex);
      }
      return statInfo.toString();
   }
}
