/*
 * Runs the control channel to a WebSocket server, using JSON messages that each carry a "command"
 * field. start() stores the user and any cached offline state, then connect() opens a
 * WebSocketClient whose callbacks (onOpen, onMessage, onFailure) drive the session. A "token"
 * message is answered with "auth"; a successful "login" applies settings and starts a
 * StateInfoTask; bind, scan, message and parameter commands are acknowledged with "<command>_ok"
 * and forwarded to the EventDispatcher. Callbacks from a client that is no longer current are
 * ignored, and state shared with them is guarded by synchronizing on this.
 */
package app.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.common.AppUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import app.controls.ButtonState;
import app.core.EventDispatcher;
import app.core.EventType;
import android.support.v4.content.LocalBroadcastManager;
import mediastream.MediaSession;
import notifications.AlertType;
import notifications.NotifyCommand;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class PluginProtocol extends BroadcastReceiver implements WebSocketClient.Listener {
    /**
     * Current client, replaced by connect() and nulled by disconnect() or onFailure(); every
     * callback compares its sender against it.
     */
    private WebSocketClient control = null;
    /**
     * Set in onOpen and cleared in onFailure; onReceive uses it to choose between sending an error
     * log now and storing it for the next login.
     */
    private boolean connected = false;
    private String username;
    private int requestId = 1;
    /**
     * Raw JSON keyed by request id; an entry is removed when a reply ending in "_ok" carries that
     * id, and all remaining entries are resent after each successful login.
     */
    private HashMap<Integer, String> pendingRequests = new HashMap<>();
    private MediaSession mediaServer;
    private String mediaServerUrl = null;
    private JSONObject buttons;
    private EventDispatcher engine;
    private String events = null;
    private ButtonState userState;
    /**
     * When true at login, bind status is queried with "get_bind" instead of starting work; set by
     * start() and requestBindInfo(), cleared by handleSetBind().
     */
    private boolean bindPending;
    /**
     * Set when a bind code arrives, so requestBind() sends at most one "req_bind" per received
     * bind.
     */
    private boolean bindRequested = false;
    private StateInfoTask stateInfoTask;
    /**
     * awaitingLogin holds from start() until login state is applied; while it holds, a connection
     * failure is reported as an error instead of triggering a reconnect. offlineMode only
     * suppresses the disconnect notification.
     */
    private boolean awaitingLogin, offlineMode;

    public PluginProtocol(EventDispatcher engine, ButtonState userState) {
        this.engine = engine;
        this.userState = userState;
        // The receiver stays registered until unregister() is called.
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(this, new IntentFilter("ru.jalvorio.svidu.service.plugin.PluginProto"));
    }

    /**
     * Drops the pending request whose id is in the message's "request" field; messages without one
     * are ignored.
     */
    private void removeRequest(JSONObject msg) {
        if (msg != null && msg.has("request")) {
            try {
                synchronized (pendingRequests) {
                    pendingRequests.remove(msg.getInt("request"));
                }
            } catch (JSONException e) {
                AppLogger.error("PluginProto", "~removeRequest " + msg.toString(), e);
            }
        }
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(this);
    }

    public void connect() {
        // HOSTNAME may carry a port after a colon: "host:9000" gives host "host" and port 9000, a
        // bare "host" keeps 8080. A non-numeric port throws NumberFormatException to the caller.
        String host = PrefStore.getString(PrefKey.HOSTNAME).trim();
        int port = 8080;
        int sep = host.indexOf(":");
        if (sep != -1) {
            port = Integer.parseInt(host.substring(sep + 1).trim());
            host = host.substring(0, sep);
        }
        // Callbacks still delivered by the closed client fail the control != sender checks,
        // because control is reassigned right after.
        if (control != null) {
            control.close();
        }
        AppLogger.infoMessage("PluginProto", "CTRL Connection " + host + ":" + port);
        control = new WebSocketClient(host, port, "ws", this, false);
    }

    /**
     * Always discards the current session; returns a new one built from the last login's
     * media_server address, or null when none was given.
     */
    public MediaSession refreshMediaServer() {
        if (mediaServer != null) {
            mediaServer.release();
            mediaServer = null;
        }
        if (mediaServerUrl != null) {
            mediaServer = new MediaSession(mediaServerUrl, username);
        }
        return mediaServer;
    }

    public void disconnect() {
        // Sent first, because sendCommand only writes while control is non-null.
        sendCommand("end");
        WebSocketClient tmp;
        // The client is detached under the lock and closed outside it, so concurrent sends see
        // null and skip writing.
        synchronized (this) {
            tmp = control;
            control = null;
        }
        if (tmp != null) {
            tmp.close();
        }
        if (mediaServer != null) {
            mediaServer.release();
            mediaServer = null;
        }
    }

    /**
     * Builds {"command": command, key: value, ...} from args read as key/value pairs, with Map
     * values turned into nested objects; sendCommand("scan_ok", "request", 7) yields
     * {"command":"scan_ok","request":7}. The JSON is returned even when there is no client and
     * nothing is sent. An odd argument count throws inside the try, which is logged and followed
     * by disconnect().
     */
    public String sendCommand(String command, Object... args) {
        String result = null;
        try {
            JSONObject req = new JSONObject();
            req.put("command", command);
            if (args != null) {
                for (int i = 0; i < args.length; i += 2) {
                    String key = args[i].toString();
                    req.put(key, args[i + 1] instanceof Map ? new JSONObject((Map) args[i + 1]) : args[i + 1]);
                }
            }
            result = req.toString();

            synchronized (this) {
                if (control != null) {
                    control.send(result);
                    AppLogger.infoMessage("PluginProto", "CTRL send: " + command + " " + result);
                }
            }
        } catch (Exception e) {
            AppLogger.error("PluginProto", "send", e);
            disconnect();
        }
        return result;
    }

    public void requestBind() {
        // Only acts after a bind code has arrived, and clears the flag so repeated calls send
        // once.
        if (bindRequested) {
            sendCommand("req_bind");
            bindRequested = false;
        }
    }

    public void requestBindInfo() {
        // The flag makes the next login query "get_bind" rather than start work directly.
        synchronized (this) {
            bindPending = true;
        }
        sendCommand("get_bind");
    }

    public void start(String username, boolean offlineMode) {
        synchronized (this) {
            this.offlineMode = offlineMode;
            this.username = username;
            bindPending = true;
            awaitingLogin = true;
            // Offline mode replays the login and bind messages cached per username, so work can
            // start before the server answers; a missing or unparsable cache is logged and
            // connecting still proceeds.
            if (offlineMode) {
                AppLogger.infoMessage("PluginProto", "OfflineMode");
                try {
                    applyLoginState(new JSONObject((String) PrefStore.getHashObj(PrefKey.OFFLINE_LOGIN, PrefStore.getString(PrefKey.USERNAME))));
                    String bind = (String) PrefStore.getHashObj(PrefKey.OFFLINE_BIND, PrefStore.getString(PrefKey.USERNAME));
                    if (bind != null) {
                        handleSetBind(new JSONObject(bind));
                    }
                } catch (Exception e) {
                    AppLogger.error("PluginProto", "OfflineMode", e);
                }
            }
            connect();
        }
    }

    /**
     * "code" is required; without it JSONException propagates before the bind flags change.
     */
    private void handleSetBind(JSONObject jData) throws JSONException {
        sendWork(jData.getString("code"));
        synchronized (this) {
            bindPending = false;
            bindRequested = true;
        }
    }

    private void applyLoginState(JSONObject jData) throws JSONException {
        awaitingLogin = false;
        // Only the "admin" role may bind; a missing "role" throws JSONException.
        userState.bindingEnabled = jData.getString("role").equals("admin");
        SettingsLoader.applySettings(jData);
        if (control != null) {
            control.readConfig();
        }
        // The previous task is stopped because each StateInfoTask owns its own Timer and a
        // TimerTask cannot be rescheduled.
        if (stateInfoTask != null) {
            stateInfoTask.stopTimer();
        }
        buttons = jData.has("buttons") ? jData.getJSONObject("buttons") : null;
        // A changed address retargets the live session; when the login omits media_server, the
        // session is released and the address forgotten, so sendWork will not create one.
        if (jData.has("media_server")) {
            String ms = jData.getString("media_server");
            if (!ms.equals(mediaServerUrl)) {
                mediaServerUrl = ms;
                if (mediaServer != null) {
                    mediaServer.setAddress(ms);
                }
            }
        } else {
            if (mediaServer != null) {
                mediaServer.release();
                mediaServer = null;
            }
            mediaServerUrl = null;
        }
        if (jData.has("events")) {
            events = jData.getString("events");
        } else {
            events = null;
        }
        // Starts reporting immediately; its first run only checks the battery and sends nothing.
        stateInfoTask = new StateInfoTask(this, engine);
    }

    /**
     * Creates the media session lazily when an address is known but none exists yet.
     */
    private void sendWork(String code) {
        if (mediaServerUrl != null && mediaServer == null) {
            mediaServer = new MediaSession(mediaServerUrl, username);
        }
        // With a null code the barcode is null and the flag after events is false, marking work
        // started without a bind.
        engine.post("PluginProto", EventType.PLGtoSRV_WORK, code != null ? AppUtils.makeBarcode(code) : null, events,
                code != null, code, mediaServer, buttons);
    }

    @Override
    public void onFailure(WebSocketClient sender, Exception ex) {
        AppLogger.info("PluginProto", "CTRL disconnection", ex);
        synchronized (this) {
            // Ignores failures of clients already replaced or detached.
            if (control != sender) {
                return;
            }
            connected = false;
            control = null;
            if (stateInfoTask != null) {
                stateInfoTask.stopTimer();
            }
            stateInfoTask = null;
            // Before login the failure ends the attempt: the reason, or a localized fallback, is
            // reported and no reconnect follows; after login the channel reconnects at once.
            if (awaitingLogin) {
                engine.post("PluginProto", EventType.PLGtoSRV_CONNECTION_ERROR, ex != null && ex.getMessage() != null ? ex.getMessage() : App.getString(R.string.unknown_reason), username);
            } else {
                if (!offlineMode) {
                    engine.post("PluginProto", EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.DISCONNECTED, App.getString(R.string.server_disconnected));
                }
                connect();
            }
        }
    }

    @Override
    public void onOpen(WebSocketClient sender) {
        synchronized (this) {
            if (control != sender) {
                return;
            }
            // Posts the DISCONNECTED alert type without text, the same form StateInfoTask uses
            // when low battery ends.
            engine.post("PluginProto", EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.DISCONNECTED);
            connected = true;
        }
        AppLogger.infoMessage("PluginProto", "CTRL connected");
    }

    @Override
    public void onMessage(WebSocketClient sender, String message) {
        try {
            synchronized (this) {
                if (control != sender) {
                    return;
                }
            }
            JSONObject j = new JSONObject(message);
            final String command = j.getString("command");
            // A "null" command is discarded before logging.
            if ("null".equals(command)) {
                return;
            }
            AppLogger.infoMessage("PluginProto", "CTRL recv: " + command + " " + message);
            switch (command) {

                case "set_bind":
                    // The raw message is cached per username so offline mode can replay it in
                    // start().
                    PrefStore.putHashObj(PrefKey.OFFLINE_BIND, PrefStore.getString(PrefKey.USERNAME), message);
                    if (j.has("request")) {
                        sendCommand("set_bind_ok", "request", j.get("request"));
                    }
                    if (j.has("alarm") && j.getBoolean("alarm")) {
                        engine.post("PluginProto", EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.SCANNER_DISCONNECTED, AppUtils.getTextOr(j, App.getString(R.string.scanner_disconnected)));
                    }
                    handleSetBind(j);
                    break;

                case "disconnect":
                    // The dispatcher is asked to reconnect the plugin 1000 ms after the channel is
                    // closed.
                    disconnect();
                    engine.postDelayed("PluginProto", EventType.ACTtoSRV_RECONNECT_PLUGIN, 1000);
                    break;

                case "login":
                    // A "role" field marks successful authentication; without it the reply is an
                    // auth failure.
                    if (j.has("role")) {
                        // successful auth
                        PrefStore.putHashObj(PrefKey.OFFLINE_LOGIN, PrefStore.getString(PrefKey.USERNAME), message);
                        synchronized (this) {
                            applyLoginState(j);
                            // "binded" is required; false forces bindPending, so the bind status
                            // is always queried in that case.
                            boolean binded = j.getBoolean("binded");
                            if (!binded) {
                                bindPending = true;
                            }
                            if (bindPending) {
                                // query bind status
                                sendCommand("get_bind");
                            } else {
                                if (!binded) {
                                    engine.post("PluginProto", EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.SCANNER_DISCONNECTED, AppUtils.getText(j));
                                }
                                sendWork(null);
                            }
                        }
                        // send error logs
                        if (PrefStore.hasValue(PrefKey.ERROR_LOGS)) {
                            sendCommand("error", "logs", PrefStore.getString(PrefKey.ERROR_LOGS));
                            PrefStore.removeNow(PrefKey.ERROR_LOGS);
                        }
                        // resend pending requests
                        synchronized (pendingRequests) {
                            for (String c : pendingRequests.values()) {
                                synchronized (this) {
                                    if (control != null) {
                                        control.send(c);
                                    }
                                }
                            }
                        }
                    } else {
                        // auth error
                        PrefStore.putHashObj(PrefKey.OFFLINE_LOGIN, PrefStore.getString(PrefKey.USERNAME), null);
                        PrefStore.putHashObj(PrefKey.OFFLINE_BIND, PrefStore.getString(PrefKey.USERNAME), null);
                        String reason = App.getString(R.string.unknown_reason);
                        if (j.has("error")) {
                            reason = j.getString("error");
                        }
                        engine.post("PluginProto", EventType.PLGtoSRV_AUTH_ERROR, reason);
                    }
                    break;

                case "token":
                    String rnd;
                    // A missing "random" is signed as an empty string.
                    if (j.has("random")) {
                        rnd = j.getString("random");
                    } else {
                        rnd = "";
                    }
                    // The signature hashes the random value, a fixed string and the username given
                    // to start(). first_auth is true until SettingsLoader first sets FIRST_AUTH.
                    // The time zone offset is in milliseconds at the current instant, daylight
                    // saving included, so UTC+3 gives 10800000.
                    sendCommand("auth", "version", "0.132", "username", PrefStore.getString(PrefKey.USERNAME),
                            "sign", AppUtils.hashSha256(rnd + "SIGN_SALT_PLACEHOLDER" + username),
                            "battery", AppUtils.getBatteryInfo(),
                            "first_auth", !PrefStore.getBoolean(PrefKey.FIRST_AUTH),
                            "device_id", AppUtils.getDeviceKey(),
                            "locale", AppUtils.getLocale(),
                            "time_zone_offset", TimeZone.getDefault().getOffset(System.currentTimeMillis())
                    );
                    break;

                case "binded":
                    // complete bind procedure
                    sendCommand("binded_ok");
                    String name = j.has("number") ? j.getString("number") : null;
                    engine.post("PluginProto", EventType.PLGtoSRV_BINDED, name);
                    break;

                case "scan":
                    // show scan result
                    if (j.has("request")) {
                        sendCommand("scan_ok", "request", j.get("request"));
                    }
                    engine.post("PluginProto", EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.SCAN_RESULT, AppUtils.getTextOr(j, "null"));
                    break;

                case "message":
                    // show message notification
                    if (j.has("request")) {
                        sendCommand("message_ok", "request", j.get("request"));
                    }
                    engine.post("PluginProto", EventType.TO_NOTIFY_ENGINE, NotifyCommand.EVENT, AlertType.MESSAGE, AppUtils.getText(j));
                    break;

                case "get_params":
                    // send back all preferences
                    sendCommand("get_params_ok", "request", j.get("request"), "settings", PrefStore.getAllPrefs());
                    break;

                case "set_params":
                    SettingsLoader.applySettings(j);
                    if (j.has("request")) {
                        sendCommand("set_params_ok", "request", j.get("request"));
                    }
                    // The client rereads its configuration after the new settings are applied.
                    synchronized (this) {
                        if (control != null) {
                            control.readConfig();
                        }
                    }
                    break;

                case "gcore":
                    // Returns early, so nothing is posted and no "_ok" handling runs.
                    if (CameraOptions.isPhotoDisableVideo()) {
                        return;
                    }
                    boolean state = false;
                    if (j.has("state")) {
                        state = j.optBoolean("state");
                    }
                    engine.post("PluginProto", EventType.PLGtoSRV_EXIT_BUTTON_STATE, state);
                    break;

                default:
                    // Replies ending in "_ok" are expected acknowledgements, not unknown commands.
                    if (!command.endsWith("_ok")) {
                        AppLogger.errorMessage("PluginProto", "UNKNOWN COMMAND " + message);
                    }
            }
            // Runs after the switch for every acknowledgement, including those handled by the
            // default branch.
            if (command.endsWith("_ok")) {
                removeRequest(j);
            }
        } catch (Exception e) {
            // Any parse or handling error blocks the calling thread for 5000 ms, then replaces the
            // client with a fresh connection.
            AppLogger.error("TAG", "recv " + message, e);
            try {
                Thread.currentThread().sleep(5000);
            } catch (InterruptedException e2) {
            }
            // critical error
            synchronized (this) {
                connect();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Missing extras throw here and are only logged. Stored logs overwrite any earlier
            // unsent log.
            String error = intent.getExtras().getString("error");
            if (connected) {
                sendCommand("error", "logs", error);
            } else {
                PrefStore.putStringNow(PrefKey.ERROR_LOGS, error);
            }
        } catch (Exception e) {
            AppLogger.info("PluginProto", "onReceive", e);
        }
    }

    /**
     * Flushes the session but keeps it, unlike refreshMediaServer and disconnect.
     */
    public void stopMediaServer() {
        if (mediaServer != null) {
            mediaServer.flush();
        }
    }

}
