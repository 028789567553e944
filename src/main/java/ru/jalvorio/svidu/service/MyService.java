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
import notifications.AlertType;
import notifications.NotificationEngine;
import notifications.NotifyCommand;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import service.WakeLockHolder;

/**
 * The work behind the main screen. Everything runs on the thread of its dispatcher, which the
 * binder hands to MainActivity; the activity's own channel arrives with ACTtoSRV_CREATE. The
 * ButtonState's mode tells the screen what to show: 0 the server address, 1 authorizing, 2
 * waiting for the server, 4 ready.
 */
public class MyService extends Service implements EventListener {

    private static final String TAG = "SRV";

    private EventDispatcher dispatcher;
    private EventDispatcher activityChannel;
    private final ButtonState state = new ButtonState();
    private ReceiverManager receivers;
    private NotificationEngine notificationEngine;
    private PluginProtocol plugin;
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
        dispatcher = new EventDispatcher(TAG, this, true);
        // MainActivity reads OrientationReceiver.getInstance as soon as it is bound.
        receivers = new ReceiverManager(dispatcher);
        notificationEngine = new NotificationEngine(dispatcher);
        plugin = new PluginProtocol(dispatcher, state);
        wakeLocks.acquireLocks();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (dispatcher.isRunning())
            dispatcher.finish(TAG);
        super.onDestroy();
    }

    private void postToActivity(EventType type, Object... args) {
        if (activityChannel != null)
            activityChannel.post(TAG, type, args);
    }

    private void setMode(int mode) {
        state.mode = mode;
        postToActivity(EventType.SRVtoACT_STATE, state);
    }

    @Override
    public void onEvent(String source, EventType type, Object... args) {
        switch (type) {
            case ACTtoSRV_CREATE:
                activityChannel = (EventDispatcher) args[0];
                notificationEngine.setListener(activityChannel);
                postToActivity(EventType.SRVtoACT_STATE, state);
                break;

            case ACTtoSRV_DESTROY:
                if (activityChannel == args[0]) {
                    activityChannel = null;
                    notificationEngine.setListener(null);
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
                plugin.sendCommand((String) args[0], AppUtils.mergeArgs((HashMap<String, Object>) args[1]));
                break;

            case PLGtoSRV_CONNECTION_ERROR:
                postToActivity(EventType.SRVtoACT_CONNECTION_ERROR, args[0], args[1]);
                break;

            case PLGtoSRV_AUTH_ERROR:
                postToActivity(EventType.SRVtoACT_AUTH_ERROR, args[0]);
                break;

            case PLGtoSRV_WORK:
                state.qrCode = (Bitmap) args[0];
                state.eventId = (String) args[1];
                state.bindingId = (String) args[3];
                state.config = (JSONObject) args[5];
                setMode(4);
                break;

            case PLGtoSRV_BINDED:
                state.scannerName = (String) args[0];
                postToActivity(EventType.SRVtoACT_STATE, state);
                break;

            case PLGtoSRV_EXIT_BUTTON_STATE:
                state.exitActive = (Boolean) args[0];
                postToActivity(EventType.SRVtoACT_EXIT_BUTTON_STATE_UPDATE);
                break;

            case TO_NOTIFY_ENGINE:
                notificationEngine.handleCommand(args);
                break;

            case ORNtoSRV_ORIENTATION_CHANGE:
                postToActivity(EventType.SRVtoACT_ORIENTATION_CHANGE);
                break;

            case PWRtoSRV_POWER_SAVE_MODE:
                // A text raises the alert; without one it is withdrawn.
                if ((Boolean) args[0])
                    notificationEngine.handleCommand(new Object[]{NotifyCommand.EVENT, AlertType.POWER_SAVE_MODE, App.getText(R.string.power_save_mode)});
                else
                    notificationEngine.handleCommand(new Object[]{NotifyCommand.EVENT, AlertType.POWER_SAVE_MODE});
                break;

            case END:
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
