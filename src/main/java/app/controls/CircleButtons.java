/*
 * Drives the main screen's round control buttons: the constructor wires click listeners for the
 * scanner, flashlight, camera-switch and exit buttons and records each group's container in an
 * ordered list of entries. applyState later takes a ButtonState and sets icon pairs, the event and
 * binding buttons, and each container's visibility from the state's JSON config. The scanner
 * toggle and the info popup run on java.util.Timer threads and hand view work back to the UI
 * thread through the activity. The exit buttons blink through a Handler loop that
 * setExitButtonsVisible starts and stops. PrefStore holds the scanner and camera choice that is
 * also posted to the service channel.
 */
package app.controls;

import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import app.camera.CameraListLoader;
import app.common.AppLogger;
import app.common.AppUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import ui.dialogs.ConfirmDialog;
import app.core.EventType;
import dialog.AppDialogFragment;
import app.event.EventDialog;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import ru.jalvorio.svidu.ui.MainActivity;
import usb.camera.UsbCameraConnection;

public class CircleButtons
{
   /**
    * One switchable group of the screen: label is the key used by findButton and by applyState's
    * config lookup, and layoutId is the container whose visibility applyState sets.
    */
   public class ButtonEntry
   {
      public ButtonEntry(String label, int layoutId, View.OnClickListener listener, int labelId)
      {
         this.label = label;
         this.layoutId = layoutId;
         this.listener = listener;
         this.labelId = labelId;
      }

      public String label;
      public int layoutId;
      public View.OnClickListener listener;
      public int labelId;
      /**
       * applyState sets this for the events and binding entries, from the event button and the QR
       * code.
       */
      public boolean visible = true;
   }

   private FloatingActionButton settingsFab;
   private FloatingActionButton bindingFab;
   private FloatingActionButton eventFab;
   private TextView bufferSizeView;
   private FrameLayout buttonsLayout;
   /**
    * Last event id applied by applyState; null hides the event button.
    */
   private String eventData;
   /**
    * Pending scanner toggle; replaced on each tap, so only the last tap within 500 ms acts.
    */
   private Timer actionTimer;
   /**
    * Timer that hides the plugin info view; compared by identity so only the newest one hides it.
    */
   private Timer infoTimer;
   private MainActivity activity;
   private View.OnClickListener eventClickListener;
   /**
    * Non-null while the exit-button blink loop runs; blinkRunnable stops rescheduling once it is
    * null.
    */
   private Handler handler = null;
   /**
    * Ordered entries: the constructor adds scanner, flash, cameras and exit; addEventButton puts
    * events at the front and setBindingListener appends binding.
    */
   private LinkedList<ButtonEntry> buttons = new LinkedList<>();
   /**
    * Last buffer size shown, in seconds; 0 means the view is hidden.
    */
   private int bufferSeconds = 0;
   private boolean eventsAdded = false;

   /**
    * Steps the barcode scanner through off, single and twin after a 500 ms delay, cancelling any
    * pending toggle so a burst of taps yields one step. Off goes to on; on becomes twin only when
    * twin is off and the USB camera is open, which also selects camera 0; otherwise on goes back
    * to off with twin cleared. Trace: off, tap gives on; tap with the USB camera open gives twin;
    * tap again gives off.
    */
   public void toggleScanner()
   {
      if(actionTimer != null)
         actionTimer.cancel();
      actionTimer = new Timer("TIMER_CircleButtons");
      actionTimer.schedule(new TimerTask()
      {
         @Override
         public void run()
         {
            boolean old = PrefStore.getBooleanOr(PrefKey.BARCODE_ENABLE, false);
            boolean twin = PrefStore.getBooleanOr(PrefKey.BARCODE_TWIN, false);
            if(old)
            {
               if(twin || !UsbCameraConnection.isCameraOpened())
               {
                  PrefStore.putBoolean(PrefKey.BARCODE_ENABLE, false);
                  PrefStore.putBoolean(PrefKey.BARCODE_TWIN, false);
               }
               else
               {
                  PrefStore.putBoolean(PrefKey.BARCODE_TWIN, true);
                  PrefStore.putInt(PrefKey.CAMERA, 0);
               }
            }
            else
            {
               PrefStore.putBoolean(PrefKey.BARCODE_ENABLE, true);
            }
            // A barcode restart is posted only when the enable flag actually flipped, so the
            // single-to-twin step sends just the camera change.
            if(old != PrefStore.getBooleanOr(PrefKey.BARCODE_ENABLE, false))
               activity.getServiceChannel().post("CircleButtons", EventType.ACTtoRND_RESTART_BARCODE);
            activity.getServiceChannel().post("CircleButtons", EventType.ACTtoRND_CHANGE_CAMERA);
            // The TimerTask runs on the timer's own thread, so the view changes are posted to the
            // UI thread.
            activity.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  updateScannerButtons();
                  activity.releaseSurfaces();
               }
            });
         }
      }, 500);
   }

   /**
    * Looks up the fixed views, then registers the scanner, flashlight, camera and exit groups in
    * that order; these views must exist in the activity's layout. blinkRunnable is a field
    * initializer, so it is already set when this body calls setExitButtonsVisible(false), which
    * starts the blink loop.
    */
   public CircleButtons(final MainActivity activity)
   {
      this.activity = activity;
      bufferSizeView = (TextView) activity.findViewById(R.id.textViewBufferSizeId);
      settingsFab = (FloatingActionButton) activity.findViewById(R.id.settingsButtonId);
      bindingFab = (FloatingActionButton) activity.findViewById(R.id.bindingButtonId);
      buttonsLayout = (FrameLayout) activity.findViewById(R.id.buttonsLayoutId);
      eventClickListener = new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Opens the event dialog only while the current state carries an event id, passing
            // that id.
            if(activity.getState() != null && activity.getState().eventId != null)
            {
               AppDialogFragment.showOnce(activity, new EventDialog(), activity.getState().eventId);
            }
         }
      };
      View.OnClickListener scannerButtonListener = new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            toggleScanner();
         }
      };
      // The three scanner buttons are one control drawn in three states; updateScannerButtons
      // shows exactly one of them.
      activity.findViewById(R.id.switchScannerButtonId1).setOnClickListener(scannerButtonListener);
      activity.findViewById(R.id.switchScannerButtonId2).setOnClickListener(scannerButtonListener);
      activity.findViewById(R.id.switchScannerButtonId3).setOnClickListener(scannerButtonListener);
      addButton("scanner", R.id.switchScannerButtonLayoutId, scannerButtonListener, R.string.scanner);
      View.OnClickListener flashlightButtonListener = new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            ButtonState state;
            // The flashlight acts only when the CAMERA preference is 0; a missing preference reads
            // as -1 and the tap does nothing.
            if(PrefStore.getInt(PrefKey.CAMERA, -1) != 0)
               return;
            state = activity.getState();
            if(state == null)
               return;
            // Flips the stored flag, then sends 1 or 0 and swaps the two flashlight icons to
            // match.
            state.flashOn ^= true;
            activity.getServiceChannel().post("CircleButtons", EventType._ALTtoRND_FLASH_CAMERA, state.flashOn ? 1 : 0);
            setFlashlightVisible(state.flashOn);
         }
      };
      activity.findViewById(R.id.flashlightButtonId).setOnClickListener(flashlightButtonListener);
      activity.findViewById(R.id.flashlightButtonId2).setOnClickListener(flashlightButtonListener);
      addButton("flash", R.id.flashlightButtonLayoutId, flashlightButtonListener, R.string.light);
      setFlashlightVisible(false);
      View.OnClickListener switchCameraButtonListener = new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            ButtonState state = activity.getState();
            // Before switching away from camera 0, the flash flag is cleared, 0 is posted and the
            // icons reset, so the stored state matches the light.
            if(state != null && PrefStore.getInt(PrefKey.CAMERA, -1) == 0)
            {
               state.flashOn = false;
               activity.getServiceChannel().post("CircleButtons", EventType._ALTtoRND_FLASH_CAMERA, state.flashOn ? 1 : 0);
               setFlashlightVisible(state.flashOn);
            }
            CameraListLoader.switchCameras(activity);
            // Shows the key and user name again for 15 seconds after each switch.
            showPluginInfo();
         }
      };
      activity.findViewById(R.id.switchCameraButtonId).setOnClickListener(switchCameraButtonListener);
      addButton("cameras", R.id.switchCameraButtonLayoutId, switchCameraButtonListener, R.string.switch_camera);
      View.OnClickListener confirmDialog = new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The exit buttons only open a confirmation dialog; all three share this listener.
            AppDialogFragment.showOnce(activity, new ConfirmDialog(), "2131492952");
         }
      };
      activity.findViewById(R.id.exitButtonId).setOnClickListener(confirmDialog);
      activity.findViewById(R.id.exitButtonId2).setOnClickListener(confirmDialog);
      activity.findViewById(R.id.exitButtonId3).setOnClickListener(confirmDialog);
      addButton("exit", R.id.exitButtonLayoutId, confirmDialog, R.string.exit);
      // Starts in the not-active exit look, which also starts the blink loop.
      setExitButtonsVisible(false);
      updateScannerButtons();
   }

   /**
    * Puts an entry at the front, so applyState handles it first and getButtons lists it first.
    */
   private void addButtonFirst(String label, int layoutId, android.view.View.OnClickListener listener, int labelId)
   {
      buttons.addFirst(new ButtonEntry(label, layoutId, listener, labelId));
   }

   private void addButton(String label, int layoutId, android.view.View.OnClickListener listener, int labelId)
   {
      buttons.add(new ButtonEntry(label, layoutId, listener, labelId));
   }

   /**
    * Linear search by label; returns the first match, or null when no entry has that label.
    */
   private ButtonEntry findButton(String label)
   {
      for(ButtonEntry se : buttons)
         if(se.label.equals(label))
            return se;
      return null;
   }

   /**
    * Shows the first four characters of the device key and the stored user name, then hides the
    * view 15 seconds after the latest call. Each call cancels the previous timer and makes a new
    * one, so repeated calls extend the display.
    */
   private void showPluginInfo()
   {
      final TextView pluginInfoView = (TextView) activity.findViewById(R.id.textViewPluginInfo);
      pluginInfoView.setVisibility(View.VISIBLE);
      pluginInfoView.setText(AppUtils.getDeviceKey().substring(0, 4) + "...\r\n" + PrefStore.getString(PrefKey.USERNAME));
      if(infoTimer != null)
         infoTimer.cancel();
      final Timer timer = infoTimer = new Timer("INFO_CircleButtons");
      infoTimer.schedule(new TimerTask()
      {
         @Override
         public void run()
         {
            // The fired timer ends its thread; a later call's timer is left to its own task.
            timer.cancel();
            activity.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  // A superseded timer whose task had already fired still gets here; the identity
                  // check leaves the view to the newest timer.
                  if(infoTimer != timer)
                     return;
                  pluginInfoView.setVisibility(View.GONE);
                  infoTimer = null;
               }
            });
         }
      }, 15000);
   }

   /**
    * Adds the events entry at most once, at the front of the list.
    */
   public void addEventButton()
   {
      if(eventsAdded)
         return;
      eventsAdded = true;
      addButtonFirst("events", R.id.eventButtonLayoutId, eventClickListener, R.string.send_event);
   }

   /**
    * Acts only when the size changes. Going from 0 to 30 shows the view with 30 and the seconds
    * string; going from 30 to 0 hides it. A change between two non-zero values only updates the
    * text.
    */
   public void updateBufferSize(ButtonState state)
   {
      if(bufferSeconds != state.bufferSize)
      {
         if(bufferSeconds == 0)
            bufferSizeView.setVisibility(View.VISIBLE);
         if(state.bufferSize == 0)
            bufferSizeView.setVisibility(View.GONE);
         bufferSeconds = state.bufferSize;
         bufferSizeView.setText(bufferSeconds + " " + App.getString(R.string.sec));
      }
   }

   /**
    * With the handler gone, blinkRunnable stops at its next tick; the next
    * setExitButtonsVisible(false) then starts a new loop.
    */
   public void clearHandler()
   {
      handler = null;
   }

   public LinkedList<ButtonEntry> getButtons()
   {
      return buttons;
   }

   /**
    * Resets the exit pair to the not-active look before hiding the whole layout; this restarts the
    * blink loop if it was stopped.
    */
   public void hideButtons()
   {
      setExitButtonsVisible(false);
      buttonsLayout.setVisibility(View.GONE);
   }

   /**
    * Shows exactly one scanner icon: the first when disabled, the second when enabled without
    * twin, the third when enabled with twin.
    */
   public void updateScannerButtons()
   {
      boolean enabled = PrefStore.getBooleanOr(PrefKey.BARCODE_ENABLE, false);
      activity.findViewById(R.id.switchScannerButtonId1).setVisibility(enabled ? View.GONE : View.VISIBLE);
      boolean twin = PrefStore.getBooleanOr(PrefKey.BARCODE_TWIN, false);
      activity.findViewById(R.id.switchScannerButtonId2).setVisibility(enabled && !twin ? View.VISIBLE : View.GONE);
      activity.findViewById(R.id.switchScannerButtonId3).setVisibility(enabled && twin ? View.VISIBLE : View.GONE);
   }

   /**
    * Each call appends another binding entry, and findButton returns the first; applyState looks
    * this entry up, so this must run before applyState.
    */
   public void setBindingListener(View.OnClickListener listener)
   {
      bindingFab.setOnClickListener(listener);
      addButton("binding", R.id.bindingButtonLayoutId, listener, R.string.bind_scanner);
   }

   /**
    * Active shows the second exit button steadily and stops the blink loop; not active shows the
    * first button and starts a loop if none runs, with its first tick after 2 s. The third button
    * is hidden here and appears only through blinkRunnable. new Handler() binds to the calling
    * thread's Looper, so this must be called on the UI thread.
    */
   public void setExitButtonsVisible(boolean exitActive)
   {
      activity.findViewById(R.id.exitButtonId).setVisibility(exitActive ? View.GONE : View.VISIBLE);
      activity.findViewById(R.id.exitButtonId2).setVisibility(exitActive ? View.VISIBLE : View.GONE);
      activity.findViewById(R.id.exitButtonId3).setVisibility(View.GONE);
      if(exitActive && handler != null)
      {
         // The queued tick is taken off, so a later loop never runs beside this one.
         handler.removeCallbacks(blinkRunnable);
         handler = null;
      }
      // A loop is started only when none is set, so repeated calls while not active leave the
      // running loop alone.
      if(!exitActive && handler == null)
      {
         handler = new Handler();
         handler.postDelayed(blinkRunnable, 2000);
      }
   }

   /**
    * True shows the second flashlight icon and hides the first; false does the reverse.
    */
   public void setFlashlightVisible(boolean visible)
   {
      activity.findViewById(R.id.flashlightButtonId).setVisibility(visible ? View.GONE : View.VISIBLE);
      activity.findViewById(R.id.flashlightButtonId2).setVisibility(visible ? View.VISIBLE : View.GONE);
   }

   public void setSettingsListener(View.OnClickListener listener)
   {
      settingsFab.setOnClickListener(listener);
   }

   /**
    * Reapplies the exit look from the current state, when there is one, before showing the layout.
    */
   public void showButtons()
   {
      ButtonState state = activity.getState();
      if(state != null)
         setExitButtonsVisible(state.exitActive);
      buttonsLayout.setVisibility(View.VISIBLE);
   }

   // alternates the two exit buttons while the handler is set
   private Runnable blinkRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         // A queued tick that finds the handler null does nothing and does not repost, which ends
         // the loop; otherwise it swaps the first and third exit buttons and reposts itself in 250
         // ms.
         if(handler != null)
         {
            if(activity.findViewById(R.id.exitButtonId).getVisibility() == View.GONE)
            {
               activity.findViewById(R.id.exitButtonId).setVisibility(View.VISIBLE);
               activity.findViewById(R.id.exitButtonId3).setVisibility(View.GONE);
            }
            else
            {
               activity.findViewById(R.id.exitButtonId).setVisibility(View.GONE);
               activity.findViewById(R.id.exitButtonId3).setVisibility(View.VISIBLE);
            }
            handler.postDelayed(blinkRunnable, 250);
         }
      }
   };

   /**
    * Applies a whole state in order: exit and flashlight icons, the full layout hidden while
    * waiting for the server, the event button, per-entry visibility from the config, the info
    * popup, and the binding button.
    */
   public void applyState(boolean waitForServer, final ButtonState state)
   {
      setExitButtonsVisible(state.exitActive);
      setFlashlightVisible(state.flashOn);
      if(waitForServer)
         hideButtons();
      else
         showButtons();
      eventData = state.eventId;
      // The event button is looked up and wired the first time an event id arrives; after that it
      // is only shown or hidden.
      if(eventFab == null && eventData != null)
      {
         eventFab = (FloatingActionButton) activity.findViewById(R.id.eventButtonId);
         eventFab.setOnClickListener(eventClickListener);
         addEventButton();
      }
      if(eventFab != null)
         eventFab.setVisibility(eventData == null ? View.GONE : View.VISIBLE);
      if(eventFab != null)
         findButton("events").visible = true;
      // Needs setBindingListener to have added the binding entry, since findButton's result is
      // used directly.
      findButton("binding").visible = state.qrCode != null;
      try
      {
         for(ButtonEntry se : buttons)
         {
            FrameLayout lv = (FrameLayout) activity.findViewById(se.layoutId);
            // An entry is shown when there is no config, the config lacks its label, or bit 0 of
            // its value is set. Example: flash set to 3 shows the flashlight group, flash set to 2
            // hides it, and a config without exit leaves exit shown. A non-integer value throws,
            // which ends the loop with later containers unchanged and is logged.
            if(state.config == null || !state.config.has(se.label) || (state.config.getInt(se.label) & 1) > 0)
               lv.setVisibility(View.VISIBLE);
            else
               lv.setVisibility(View.GONE);
         }
      }
      catch(Exception ex)
      {
         AppLogger.error("CircleButtons", "~workState", ex);
      }
      showPluginInfo();
      // The binding button and its parent frame are shown only when the state has a QR code.
      bindingFab.setVisibility(state.qrCode == null ? View.GONE : View.VISIBLE);
      ((FrameLayout) bindingFab.getParent()).setVisibility(state.qrCode != null ? View.VISIBLE : View.GONE);
   }
}
