/*
 * Bridges local broadcasts to the main activity and keeps its UI locale in line with the stored
 * preference. The constructor registers a receiver for intents whose action is the activity's
 * class name and creates a ScreenOffHint; unregister undoes both, so each instance needs one
 * unregister call. restoreLocale maps the stored index to a language code and hands it to
 * setLocale, which applies it to the application's resources and then the activity's.
 */
package app.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import android.support.v4.content.LocalBroadcastManager;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.AppDefaults;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.app.App;
import ru.jalvorio.svidu.ui.MainActivity;

public class MainController
{
   private MainActivity activity;
   private ScreenOffHint activityHelper;
   private CommandReceiver commandReceiver;

   private class CommandReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         try
         {
            // A missing command extra makes the switch throw; that exception, like any other
            // failure here, is caught and only logged. Unknown commands are ignored.
            String command = intent.getStringExtra("command");
            switch(command)
            {
               case "toast":
                  String msg = intent.getStringExtra("text");
                  // Short toast on the application context, with its text centered when the
                  // standard message view is found.
                  Toast toast = Toast.makeText(App.getInstance().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                  TextView toastText = (TextView) toast.getView().findViewById(android.R.id.message);
                  if(toastText != null)
                     toastText.setGravity(Gravity.CENTER);
                  toast.show();
                  break;
               case "error":
                  String errorText = intent.getStringExtra("error");
                  String exceptionText = intent.getStringExtra("throwable");
                  // Opens the default error dialog with the error text and the throwable text.
                  AppDialogFragment.showDefault(activity, errorText, exceptionText);
                  break;
            }
         }
         catch(Exception ignored)
         {
            Log.i("ActivityMisc", "onReceive", ignored);
         }
      }
   }

   public MainController(MainActivity activity)
   {
      this.activity = activity;
      LocalBroadcastManager.getInstance(activity).registerReceiver(commandReceiver = new CommandReceiver(), new IntentFilter(MainActivity.class.getName()));
      activityHelper = new ScreenOffHint(activity);
   }

   public void unregister()
   {
      LocalBroadcastManager.getInstance(activity).unregisterReceiver(commandReceiver);
      activityHelper.release();
   }

   public void restoreLocale()
   {
      try
      {
         // 0 means no stored choice, so the system locale stays; a value n picks languageCodes[n -
         // 1], so 2 selects index 1. An index past the array throws and is logged.
         int locale = PrefStore.getInt(PrefKey.LOCALE, 0);
         if(locale == 0)
            return;
         setLocale(new Locale(AppDefaults.languageCodes[locale - 1]));
      }
      catch(Exception ex)
      {
         AppLogger.error("ActivityMisc", "~setLocale1", ex);
      }
   }

   private void applyLocale(Locale locale, Resources resources)
   {
      try
      {
         DisplayMetrics dm = resources.getDisplayMetrics();
         Configuration config = resources.getConfiguration();
         config.setLocale(locale);
         // Pushes the locale into these resources, then passes the new configuration to the
         // activity's onConfigurationChanged.
         resources.updateConfiguration(config, dm);
         activity.onConfigurationChanged(config);
      }
      catch(Exception ex)
      {
         AppLogger.error("ActivityMisc", "~setLocale3", ex);
      }
   }

   public void setLocale(Locale locale)
   {
      try
      {
         Resources res = activity.getResources();
         // Returns early when the activity's current locale string already equals the one asked
         // for.
         if(res.getConfiguration().locale.toString().equals(locale.toString()))
            return;
         // Application resources are updated before the activity's, so both look up strings in the
         // new locale.
         applyLocale(locale, App.getInstance().getResources());
         applyLocale(locale, res);
      }
      catch(Exception ex)
      {
         AppLogger.error("ActivityMisc", "~setLocale2", ex);
      }
   }
}
