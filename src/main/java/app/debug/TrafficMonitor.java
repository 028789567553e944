/*
 * Debug throttle for an outgoing stream, controlled from an on-screen seek bar and a close button.
 * setup reads the DEBUG_LIMIT preference and, when it is set, shows the panel and wires the
 * controls to static fields. throttle, called with each chunk written, reads those fields to cap
 * the bits sent per one-second window and to close the stream on request. status holds a text
 * summary that updateStatus puts into the panel.
 */
package app.debug;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;

import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.ui.MainActivity;

public class TrafficMonitor
{
   private static long lastTime;
   private static int bytesSent;
   private static int bitrateLimit;

   /**
    * Set by the close button and cleared by the next throttle call, which closes the stream passed
    * to that call.
    */
   private static volatile boolean closeRequested;
   public static volatile String status = "Disabled";
   public static volatile int throttleLevel = 0;

   private TextView tv;
   private static boolean enabled;

   /**
    * Static and synchronized, so all callers share one window and counter, and a sleeping caller
    * holds the class lock while others wait. At each new second with totalSize above 0 the limit
    * becomes (100 - level) * totalSize / 80 bits: level 20 with totalSize 100000 gives 100000.
    * Each chunk counts (size + 5) * 8 bits; once the count reaches the limit, the call sleeps
    * until the window ends plus 100 ms, so 300 ms into the window it sleeps 800 ms.
    */
   public static synchronized void throttle(OutputStream stream, int size, int totalSize)
   {
      // A pending close is served before the throttling checks, so it applies whether or not
      // throttling is on.
      if(closeRequested)
      {
         closeRequested = false;
         try
         {
            stream.close();
         }
         catch(IOException e)
         {
         }
      }
      if(!enabled || throttleLevel <= 0)
         status = "Disabled";
      else
      {
         if(totalSize > 0 && (System.nanoTime() - lastTime) > 1000000000L)
         {
            bitrateLimit = (100 - throttleLevel) * totalSize / 80;
            status = "Bitrate: " + (bitrateLimit / 1024) + "Kbps";
            bytesSent = 0;
            lastTime = System.nanoTime();
         }
         bytesSent += (size + 5) * 8;
         if(bytesSent >= bitrateLimit)
         {
            long fr = (1000000000L - (System.nanoTime() - lastTime)) / 1000000L;
            if(fr > 0)
               try
               {
                  Thread.sleep(fr + 100L);
               }
               catch(InterruptedException e)
               {
                  Thread.currentThread().interrupt();
               }
         }
      }
   }

   public void updateStatus()
   {
      if(tv != null)
         tv.setText(status);
   }

   public void setup(final MainActivity activity)
   {
      try
      {
         Button buttonCloseConnection;
         SeekBar seekBar;

         // Resets the level on each setup; when the preference is off, tv stays unset and
         // updateStatus does nothing.
         throttleLevel = 0;
         enabled = PrefStore.getBoolean(PrefKey.DEBUG_LIMIT);
         if(!enabled)
            return;

         tv = (TextView) activity.findViewById(R.id.trafficTextViewId);
         activity.findViewById(R.id.trafficFrameLayoutId).setVisibility(View.VISIBLE);
         seekBar = (SeekBar) activity.findViewById(R.id.trafficSeekBarId);
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
               throttleLevel = progress;
            }
         });
         buttonCloseConnection = (Button) activity.findViewById(R.id.trafficCloseConnButtonId);
         buttonCloseConnection.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               closeRequested = true;
            }
         });
      }
      catch(Exception ex)
      {
         AppLogger.error("DebugTraffic", "~create", ex);
      }
   }
}
