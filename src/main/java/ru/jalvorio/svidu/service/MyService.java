/*
 * Runs as a bound service whose EventDispatcher, created in onCreate, delivers every event to
 * onEvent, which routes it. Requests from the activity go to PluginProtocol or to the
 * NetworkController, and results from the plugin update the shared ButtonState and are posted back
 * to the activity. activityChannel and network may be null at any time, so postToActivity and
 * toRenderer drop events when their target is missing. startNetwork is the only place that
 * replaces network and mediaSession, and it resets the old controller first. END tears everything
 * down in a fixed order and stops the service.
 */
package ru.jalvorio.svidu.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.HashMap;

import app.common.AppUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import app.controls.ButtonState;
import app.core.EventDispatcher;
import app.core.EventListener;
import app.core.EventType;
import app.debug.FileLogger;
import app.receivers.ReceiverManager;
import app.websocket.PluginProtocol;
import mediastream.DebugTiming;
import mediastream.MediaSession;
import notifications.AlertType;
import notifications.NotificationEngine;
import notifications.NotifyCommand;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import service.NetworkController;
import service.WakeLockHolder;

/**
 * The work behind the main screen. Everything runs on the thread of its dispatcher, which the
 * binder hands to MainActivity; the activity's own channel arrives with ACTtoSRV_CREATE. The
 * ButtonState's mode tells the screen what to show: 0 the server address, 1 authorizing, 2
 * waiting for the server, 4 ready.
 */
public class MyService extends Service implements EventListener {

    private static final String TAG = "SRV";

    /**
     * Created in onCreate with this service as its listener; the binder hands out this dispatcher.
     */
    private EventDispatcher dispatcher;
    /**
     * The activity's dispatcher; null until ACTtoSRV_CREATE, and null again after the matching
     * ACTtoSRV_DESTROY.
     */
    private EventDispatcher activityChannel;
    /**
     * A single object that is changed in place and posted to the activity after each change.
     */
    private final ButtonState state = new ButtonState();
    private ReceiverManager receivers;
    private NotificationEngine notificationEngine;
    private PluginProtocol plugin;
    private MediaSession mediaSession;
    private NetworkController network;
    /**
     * The arguments of the last ACTtoRND_SEND_EVENT_AND_PHOTO, kept for
     * ACTtoSRV_RESEND_LAST_EVENT; nothing shown here clears them.
     */
    private Object[] lastEvent;
    private final WakeLockHolder wakeLocks = new WakeLockHolder();

    public class LocalBinder extends Binder {
        public EventDispatcher getService() {
            return dispatcher;
        }
    }

    private final LocalBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        DebugTiming.init();
        dispatcher = new EventDispatcher(TAG, this, true);
        // MainActivity reads OrientationReceiver.getInstance as soon as it is bound.
        receivers = new ReceiverManager(dispatcher);
        notificationEngine = new NotificationEngine(dispatcher);
        plugin = new PluginProtocol(dispatcher, state);
        // The locks are held from creation until END releases them.
        wakeLocks.acquireLocks();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart the service after killing it; it
        // lives through its binding.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only a running dispatcher is finished.
        if (dispatcher.isRunning())
            dispatcher.finish(TAG);
        super.onDestroy();
    }

    private void postToActivity(EventType type, Object... args) {
        if (activityChannel != null)
            activityChannel.post(TAG, type, args);
    }

    /**
     * Stops the stream, and starts it anew on the media session when there is one.
     */
    private void startNetwork(MediaSession session) {
        // The old controller is reset before its reference is dropped; a null session leaves the
        // stream stopped.
        if (network != null)
            network.reset();
        network = null;
        mediaSession = session;
        if (session != null) {
            // NetworkController's dispatcher runs on this thread's looper.
            network = new NetworkController(dispatcher, activityChannel, session, state);
        }
    }

    private void toRenderer(String source, EventType type, Object... args) {
        if (network != null)
            network.sendEvent(source, type, args);
    }

    private void setMode(int mode) {
        state.mode = mode;
        // The whole state goes out with every mode change; with no activity it is dropped, and the
        // next ACTtoSRV_CREATE posts it again.
        postToActivity(EventType.SRVtoACT_STATE, state);
    }

    @Override
    public void onEvent(String source, EventType type, Object... args) {
        switch (type) {
            case ACTtoSRV_CREATE:
                // args[0] is the new activity's dispatcher; it replaces any earlier one and is
                // passed on to the notifications and the renderer.
                activityChannel = (EventDispatcher) args[0];
                notificationEngine.setListener(activityChannel);
                toRenderer(TAG, EventType.SRVtoRND_CHANGE_ACTIVITY, activityChannel);
                postToActivity(EventType.SRVtoACT_STATE, state);
                break;

            case ACTtoSRV_DESTROY:
                // Only the current channel is cleared, so a destroy from an older activity that
                // arrives after a newer CREATE leaves the new channel in place.
                if (activityChannel == args[0]) {
                    activityChannel = null;
                    notificationEngine.setListener(null);
                    toRenderer(TAG, EventType.SRVtoRND_CHANGE_ACTIVITY, (Object) null);
                }
                break;

            case ACTtoSRV_START_CONNECT:
                // With a stored login of this user the work resumes from it while connecting.
                plugin.start((String) args[0], PrefStore.getHashObj(PrefKey.OFFLINE_LOGIN, PrefStore.getString(PrefKey.USERNAME)) != null);
                setMode(1);
                break;

            case ACTtoSRV_RECONNECT_PLUGIN:
                plugin.connect();
                setMode(2);
                break;

            case ACTtoSRV_DISCONNECT:
                // Stops the stream and drops the media session before disconnecting the plugin,
                // then returns to mode 0, the address screen.
                startNetwork(null);
                plugin.disconnect();
                setMode(0);
                break;

            case ACTtoSRV_TEMP_BINDING:
                plugin.requestBind();
                break;

            case ACTtoSRV_UNBINDING:
                plugin.requestBindInfo();
                break;

            case ACTtoSRV_SEND_COMMAND:
                // Records go out on the media connection, a photo's JPEG with them; without one,
                // on the control connection.
                if (mediaSession == null)
                    plugin.sendCommand((String) args[0], AppUtils.mergeArgs((HashMap<String, Object>) args[1]));
                else if (args.length > 2)
                    mediaSession.sendParamsWithData((String) args[0], (HashMap<String, Object>) args[1], (byte[]) args[2]);
                else
                    mediaSession.sendParams((String) args[0], (HashMap<String, Object>) args[1]);
                break;

            case ACTtoSRV_RESTART_NET:
                // The session from refreshMediaServer replaces the current one; a null result
                // leaves the stream stopped.
                startNetwork(plugin.refreshMediaServer());
                break;

            case ACTtoRND_SEND_EVENT_AND_PHOTO:
                // The arguments are stored before forwarding, so a later resend can repeat them
                // even if no renderer runs now.
                lastEvent = args;
                toRenderer(source, type, args);
                break;

            case ACTtoSRV_RESEND_LAST_EVENT:
                if (lastEvent != null)
                    toRenderer(source, EventType.ACTtoRND_SEND_EVENT_AND_PHOTO, lastEvent);
                break;

            // These events are forwarded unchanged with their original source, and dropped when no
            // network is running.
            case ACTtoRND_RESTART_BARCODE:
            case ACTtoRND_CHANGE_CAMERA:
            case ACTtoRND_RESTART_ENCODER:
            case ACTtoRND_RESTART_FOCUS:
            case ACTtoRND_UPDATE_CAMERA_SETTINGS:
            case RTStoRND_START_ENCODER:
            case _ALTtoRND_FLASH_CAMERA:
                toRenderer(source, type, args);
                break;

            case RTStoSRV_CONNECT_UPDATE_ACT:
                postToActivity(EventType.SRVtoACT_STATE, state);
                break;

            case PLGtoSRV_CONNECTION_ERROR:
                postToActivity(EventType.SRVtoACT_CONNECTION_ERROR, args[0], args[1]);
                break;

            case PLGtoSRV_AUTH_ERROR:
                postToActivity(EventType.SRVtoACT_AUTH_ERROR, args[0]);
                break;

            case PLGtoSRV_WORK:
                // PLGtoSRV_WORK arguments: 0 the QR bitmap, 1 the event id, 3 the binding id, 4
                // the media session, 5 the config.
                state.qrCode = (Bitmap) args[0];
                state.eventId = (String) args[1];
                state.bindingId = (String) args[3];
                state.config = (JSONObject) args[5];
                // The stream is started before mode 4 is posted, so the activity sees the ready
                // state only after the session is set.
                startNetwork((MediaSession) args[4]);
                setMode(4);
                break;

            case PLGtoSRV_BINDED:
                state.scannerName = (String) args[0];
                postToActivity(EventType.SRVtoACT_STATE, state);
                break;

            case PLGtoSRV_EXIT_BUTTON_STATE:
                state.exitActive = (Boolean) args[0];
                // The notice carries no arguments; the new value is only in state.exitActive.
                postToActivity(EventType.SRVtoACT_EXIT_BUTTON_STATE_UPDATE);
                break;

            case TO_NOTIFY_ENGINE:
                notificationEngine.handleCommand(args);
                break;

            case ORNtoSRV_ORIENTATION_CHANGE:
                postToActivity(EventType.SRVtoACT_ORIENTATION_CHANGE);
                // Both the screen and the renderer hear of each orientation change.
                toRenderer(TAG, EventType.SRVtoRND_ORIENTATION_CHANGE);
                break;

            case PWRtoSRV_POWER_SAVE_MODE:
                // A text raises the alert; without one it is withdrawn.
                if ((Boolean) args[0])
                    notificationEngine.handleCommand(new Object[]{NotifyCommand.EVENT, AlertType.POWER_SAVE_MODE, App.getString(R.string.power_save_mode)});
                else
                    notificationEngine.handleCommand(new Object[]{NotifyCommand.EVENT, AlertType.POWER_SAVE_MODE});
                break;

            case END:
                // Teardown order: stream, control connection, receivers, notifications, wake
                // locks; the activity is told to finish before logging stops and the service stops
                // itself.
                startNetwork(null);
                plugin.disconnect();
                plugin.unregister();
                receivers.releaseAll();
                notificationEngine.release();
                wakeLocks.releaseLocks();
                postToActivity(EventType.SRVtoACT_FINISH);
                FileLogger.stop();
                stopSelf();
                break;
        }
    }
}
