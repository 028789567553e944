/*
 * Runs the main screen as a client of a bound background service, trading events with it through
 * two dispatchers. onStart checks permissions and then starts and binds the service.
 * onServiceConnected stores the service's dispatcher and hands it this screen's own dispatcher.
 * After that, state, error, alert and render events arrive in onEvent and drive dialogs, buttons,
 * the alarm banner and two camera surfaces. The started flag, true between onStart and onStop,
 * gates surface updates, and onDestroy posts ACTtoSRV_DESTROY with this screen's dispatcher.
 */
package ru.jalvorio.svidu.ui;

import app.alerts.AlertUtils;
import base.BaseActivity;
import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.common.AppUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import app.controls.ButtonState;
import app.controls.CameraGlView;
import app.controls.CircleButtons;
import app.controls.DebugInfoView;
import app.controls.MainController;
import app.controls.ScreenOffHint;
import app.core.AppDefaults;
import app.core.EventDispatcher;
import app.core.EventListener;
import app.core.EventType;
import app.debug.FileLogger;
import app.debug.TrafficMonitor;
import dialog.AppDialogFragment;
import app.dialogs.AuthErrorDialog;
import app.dialogs.AuthorizationDialog;
import app.dialogs.ErrorConnectionDialog;
import app.dialogs.PleaseWaitDialog;
import app.dialogs.ServerHostnameDialog;
import info.InfoDialog;
import notifications.AlertType;
import notifications.NotifyCommand;
import ui.dialogs.ConfirmDialog;
import ui.dialogs.PermissionDialog;
import app.receivers.NfcReceiver;
import app.receivers.OrientationReceiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.service.MyService;

public class MainActivity extends BaseActivity  implements EventListener, ServiceConnection {

    private static final String TAG = "MainActivity";

    private MainController serviceHelper;
    /**
     * serviceChannel stays null until the first onServiceConnected and is never cleared afterward;
     * uiChannel, built in onCreate with this as listener, is handed to the service and also
     * carries the self-posted timer ticks.
     */
    private EventDispatcher serviceChannel, uiChannel;

    /**
     * Set before super.onCreate and cleared after super.onDestroy.
     */
    public static MainActivity instance;
    /**
     * timerRunning is only ever set to true, so the debug refresh loop starts at most once per
     * activity.
     */
    private boolean started = false, timerRunning = false;

    /**
     * Both are refreshed on every _ACTtoACT_UPDATE_TIMER tick.
     */
    private TrafficMonitor timer;
    private DebugInfoView refreshTimer;
    private CameraGlView surfaceController, twinSurfaceController;

    /**
     * Latest state from SRVtoACT_STATE, null before the first one arrives; the settings click and
     * the exit-button event read its fields.
     */
    private ButtonState state;
    private CircleButtons mainView;

    private LinearLayout alarmLayout;
    private FrameLayout scancodeView;

    /**
     * True while a DISCONNECTED or POWER_SAVE_MODE alert is shown; then the alarm button shows the
     * close confirmation instead of resetting the alert.
     */
    private boolean alarmBlocking = false;

    private TextView alarmText, alarmTitleText;

    /**
     * Code 0 (from onStart) on API 23 or later re-checks AppDefaults.permissions and, if any are
     * missing, shows the permission dialog and stops without binding. A code of 1 or more, or an
     * older API, binds directly whatever was granted; exceptions are only logged.
     */
    public void checkPermissions(int requestCode) {

        try {

            if (requestCode < 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                List<String> missingPermissions = new LinkedList<>();

                for (String permission : AppDefaults.permissions)
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                        missingPermissions.add(permission);

                if (missingPermissions.size() != 0) {

                    String[] perm = new String[missingPermissions.size()];
                    missingPermissions.toArray(perm);

                    AppDialogFragment.showOnce(this, new PermissionDialog(), perm);
                    return;
                }

            }

            bindToService();

        } catch (Exception e) {

            AppLogger.error("MainActivity", "checkPermissions", e);
        }

    }

    public MainController getServiceHelper() {

        return serviceHelper;
    }

    public ButtonState getState() {

        return state;
    }

    public CircleButtons getMainView() {

        return mainView;
    }

    public EventDispatcher getServiceChannel() {

        return serviceChannel;
    }

    /**
     * Starting the service before binding means it is not destroyed merely because onStop unbinds;
     * the binding completes later in onServiceConnected.
     */
    public void bindToService() {

        startService(new Intent(this, MyService.class));
        bindService(new Intent(this, MyService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Refreshes both surfaces' status text and re-lays out the twin; called on each ready state.
     */
    public void releaseSurfaces() {

        if (surfaceController != null)
            surfaceController.updateStatusText();

        if (twinSurfaceController != null) {

            twinSurfaceController.updateStatusText();
            twinSurfaceController.setupTwinLayout(this);
        }
    }

    /**
     * Volume and camera keys are always consumed, so the system never sees them. Each acts only on
     * ACTION_DOWN, so one press toggles the scanner once or sends one resend request; before the
     * service connects, there is no one to ask.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) mainView.toggleScanner();
                return true;
            }

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA: {
                if (event.getAction() == KeyEvent.ACTION_DOWN && serviceChannel != null) serviceChannel.post(TAG, EventType.ACTtoSRV_RESEND_LAST_EVENT);
                return true;
            }

            default: return super.dispatchKeyEvent(event);
        }
    }


    @Override
    public void onEvent(String fromId, EventType eventType, Object... args) {

        switch (eventType) {

            case SRVtoACT_STATE: {

                state = (ButtonState) args[0];

                AppLogger.infoMessage(TAG, "StateInfo " + state.mode);

                // Modes 4 and 2 return early; modes 1 and 0 fall through to hiding the buttons and
                // scancode view below, and mode 0 also hides the alarm banner; any other mode
                // leaves the screen unchanged.
                switch (state.mode) {

                    default:

                        return;

                    case 4: { // ready

                        releaseSurfaces();

                        // The debug tick loop starts on a ready state with binding enabled and the
                        // DEBUG_INFO preference on, unless it is already running: first tick after
                        // 100 ms, then every 250 ms.
                        if (state.bindingEnabled && !timerRunning) {

                            if (PrefStore.getBoolean(PrefKey.DEBUG_INFO)) {

                                timerRunning = true;
                                refreshTimer.show();
                                uiChannel.postDelayed(TAG, EventType._ACTtoACT_UPDATE_TIMER, 100L);
                            }
                        }

                        // Clears the wait dialog shown while disconnected.
                        AppDialogFragment.dismissByClass(this, PleaseWaitDialog.class);
                        mainView.applyState(alarmBlocking, state);

                        // The code image and binding id fill the scancode view, which becomes
                        // visible only when the binding button is tapped.
                        if (state.qrCode != null) {

                            ((ImageView) findViewById(R.id.scancodeImageViewId)).setImageBitmap(state.qrCode);
                            ((TextView) findViewById(R.id.scancodeTextViewId)).setText(state.bindingId);
                        }

                        return;
                    }

                    case 2: { // disconnected

                        // Dialogs are replaced by a single wait dialog; returning here leaves the
                        // buttons as they were.
                        AppDialogFragment.dismissAll(this);
                        AppDialogFragment.showOnce(this, new PleaseWaitDialog());

                        return;
                    }

                    case 1: { // authorizing

                        AppDialogFragment.showIfNoneOpen(this, new AuthorizationDialog());

                        break;
                    }

                    case 0: { // hostname

                        alarmLayout.setVisibility(View.GONE);

                        AppDialogFragment.dismissAll(this);

                        AppDialogFragment.showIfNoneOpen(this, new ServerHostnameDialog());

                        break;
                    }
                }

                mainView.hideButtons();
                scancodeView.setVisibility(View.GONE);

            } break;

            // Both error events replace every open dialog with one that shows their arguments as
            // text: one argument for auth errors, two for connection errors.
            case SRVtoACT_AUTH_ERROR: {

                AppDialogFragment.dismissAll(this);

                AppDialogFragment.showOnce(this, new AuthErrorDialog(), args[0].toString());

            } break;

            case SRVtoACT_CONNECTION_ERROR: {

                AppDialogFragment.dismissAll(this);

                AppDialogFragment.showOnce(this, new ErrorConnectionDialog(), args[0].toString(), args[1].toString());

            } break;

            case SRVtoACT_ORIENTATION_CHANGE: {

                if (surfaceController != null)
                    surfaceController.clearFrame();

                if (twinSurfaceController != null)
                    twinSurfaceController.clearFrame();

                break;
            }

            case _RNDtoACT_UPDATE_SURFACE: {

                // Frames are drawn only while started; update may return a different controller,
                // which replaces the field. The flag true marks the main surface and false the
                // twin, as in onCreate.
                if (surfaceController != null && started)
                    this.surfaceController = surfaceController.update(args, this, true);

                mainView.updateBufferSize(state);

                break;
            }

            case _RNDtoACT_UPDATE_SURFACE_TWIN: {

                if (twinSurfaceController != null && started) {

                    this.twinSurfaceController = twinSurfaceController.update(args, this, false);

                    // An update without arguments also re-lays out the twin.
                    if (args.length == 0)
                        twinSurfaceController.setupTwinLayout(this);
                }

                break;
            }

            case _ACTtoACT_UPDATE_TIMER: {

                timer.updateStatus();
                refreshTimer.updateText();

                // Each tick reposts itself, which keeps the 250 ms loop alive.
                uiChannel.postDelayed(TAG, EventType._ACTtoACT_UPDATE_TIMER, 250L);

                break;
            }

            case SRVtoACT_EXIT_BUTTON_STATE_UPDATE: {

                mainView.setExitButtonsVisible(state.exitActive);
                break;
            }

            case SRVtoACT_FINISH: {

                finish();
                break;
            }

            case ALMtoACT_ALERT: {
                // An alert with no arguments clears the banner and the blocking flag; otherwise
                // args[0] is the text and args[1] its AlertType.
                if (args.length == 0) {
                    alarmLayout.setVisibility(View.GONE);
                    alarmBlocking = false;
                } else {
                    alarmBlocking = args[1].equals(AlertType.DISCONNECTED) || args[1].equals(AlertType.POWER_SAVE_MODE);
                    // Blocking alerts clear dialogs, the scancode view and the buttons, leaving
                    // only the banner.
                    if (alarmBlocking) {
                        AppDialogFragment.dismissAll(this);
                        scancodeView.setVisibility(View.GONE);
                        mainView.hideButtons();
                    }
                    alarmLayout.setVisibility(View.VISIBLE);

                    String alarmTextStr = AppUtils.resolveResources(AppUtils.toStringOrNull(args[0]));
                    // If the resolved text is null, the banner shows with its previous text and
                    // size.
                    if (alarmTextStr != null) {
                        // A colon followed by CR LF splits title from body: for "Error:" + CR LF +
                        // "No link", splitPos is 5, the title keeps the colon as "Error:" and the
                        // body starts at index 8 as "No link"; without the separator the title is
                        // hidden.
                        int splitPos = alarmTextStr.indexOf(":\r\n");
                        if (splitPos != -1) {
                            alarmTitleText.setText(alarmTextStr.substring(0, splitPos + 1));
                            alarmTextStr = alarmTextStr.substring(splitPos + 3);
                        }
                        alarmTitleText.setVisibility(splitPos != -1 ? View.VISIBLE : View.GONE);

                        alarmText.setText(alarmTextStr);
                        alarmText.setTextSize(AlertUtils.getFontSize((AlertType) args[1]));
                    }
                }
                break;
            }
        }
    }

    /**
     * Back asks for confirmation instead of finishing; the string resource id is passed as its
     * decimal text, not the string itself.
     */
    @Override
    public void onBackPressed() {

        AppDialogFragment.showOnce(this, new ConfirmDialog(), "" + R.string.close_confirmation);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        instance = this;

        super.onCreate(savedInstanceState);

        FileLogger.start();

        setContentView(R.layout.activity_main);

        this.timer = new TrafficMonitor();
        this.timer.setup(this);

        this.serviceHelper = new MainController(this);
        this.uiChannel = new EventDispatcher(TAG, this, false);

        this.refreshTimer = new DebugInfoView(this);

        this.mainView = new CircleButtons(this);
        // Opens the info dialog with fields of the current state, so a SRVtoACT_STATE must have
        // arrived; eventId is passed only as present ("") or null.
        this.mainView.setSettingsListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDialogFragment.showOnce(MainActivity.this, new InfoDialog(),
                        state.qrCode + "",
                        state.scannerName,
                        state.bindingEnabled + "",
                        (state.config != null ? state.config.toString() : null),
                        (state.eventId == null ? null : "")
                );
            }
        });

        scancodeView = (FrameLayout) findViewById(R.id.scancodeViewId);
        scancodeView.setBackgroundColor(Color.WHITE);

        // Tapping the code posts a temporary binding request, which needs the service to be
        // connected, and returns to the buttons; the binding button below does the reverse.
        scancodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serviceChannel.post(TAG, EventType.ACTtoSRV_TEMP_BINDING);
                scancodeView.setVisibility(View.GONE);
                mainView.showButtons();
            }
        });

        mainView.setBindingListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scancodeView.setVisibility(View.VISIBLE);
                mainView.hideButtons();
            }
        });

        alarmLayout = (LinearLayout) findViewById(R.id.layoutAlarmId);
        alarmText = (TextView) findViewById(R.id.textViewAlarmId);
        alarmTitleText = (TextView) findViewById(R.id.textViewAlarmTitleId);

        // A blocking alert only leads to the close confirmation; other alerts send RESET to the
        // notification engine and hide the banner.
        findViewById(R.id.buttonAlarmId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarmBlocking) {
                    AppDialogFragment.showOnce(MainActivity.this, new ConfirmDialog(), "" + R.string.close_confirmation);
                } else {
                    serviceChannel.post(TAG, EventType.TO_NOTIFY_ENGINE, NotifyCommand.RESET);
                    alarmLayout.setVisibility(View.GONE);
                }
            }
        });

        this.surfaceController = CameraGlView.create(this, new CameraOptions(), true);
        this.twinSurfaceController = CameraGlView.create(this, new CameraOptions(), false);

        serviceHelper.restoreLocale();
    }


    @Override
    protected void onDestroy() {

        if (mainView != null)
            mainView.clearHandler();

        // If connected, the service receives ACTtoSRV_DESTROY with uiChannel before that
        // dispatcher is finished.
        if (serviceChannel != null)
            serviceChannel.post(TAG, EventType.ACTtoSRV_DESTROY, uiChannel);

        serviceHelper.unregister();
        uiChannel.finish(TAG);

        // serviceChannel is never reset, so the logger is stopped here only when the service never
        // connected.
        if (serviceChannel == null)
            FileLogger.stop();

        this.surfaceController.release();
        this.twinSurfaceController.release();

        super.onDestroy();
        instance = null;
    }


    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // New intents go to NfcReceiver with the service dispatcher, which is null before the
        // connection.
        NfcReceiver.handleIntent(intent, serviceChannel);
    }


    @Override
    protected void onPause() {

        super.onPause();
        NfcReceiver.pause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the request code on: a code of 1 or more binds straight away, while 0 would
        // repeat the check.
        checkPermissions(requestCode);
    }


    @Override
    protected void onResume() {

        super.onResume();

        NfcReceiver.resume(this);
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // The binder must be a MyService.LocalBinder; its getService yields the service's
        // dispatcher.
        MyService.LocalBinder binder = (MyService.LocalBinder) service;
        serviceChannel = binder.getService();

        // This hands the service this screen's dispatcher. The surfaces then get the dispatcher
        // with the current started flag, since onStart ran while it was still null.
        serviceChannel.post(TAG, EventType.ACTtoSRV_CREATE, uiChannel);

        surfaceController.setSource(started, serviceChannel);
        twinSurfaceController.setSource(started, serviceChannel);

        // set orientation sensor
        OrientationReceiver.getInstance().setSensorEnabled(this, PrefStore.getBooleanOr(PrefKey.ORIENTATION_SENSOR, true));
    }


    /**
     * serviceChannel is kept after a disconnect.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {}


    @Override
    public void onStart() {

        serviceHelper.restoreLocale();

        super.onStart();

        OrientationReceiver oReceiver = OrientationReceiver.getInstance();
        if (oReceiver != null)
            oReceiver.setDisplay(this);

        // This may only show the permission dialog, in which case binding waits for
        // onRequestPermissionsResult. started is set afterwards, and the surfaces get
        // serviceChannel, which is still null on the first start because binding is asynchronous.
        checkPermissions(0);

        started = true;

        surfaceController.setSource(true, serviceChannel);
        twinSurfaceController.setSource(started, serviceChannel);
    }


    @Override
    public void onStop() {

        OrientationReceiver oReceiver = OrientationReceiver.getInstance();
        if (oReceiver != null)
            oReceiver.setDisplay(null);

        started = false;

        surfaceController.setSource(false, serviceChannel);
        twinSurfaceController.setSource(started, serviceChannel);

        // unbindService throws when not bound, as when a permission dialog kept onStart from
        // binding; that exception is ignored, and the started service keeps running.
        try {
            unbindService(this);
        } catch (Exception e) {}

        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        ScreenOffHint.markInteraction();
    }
}
