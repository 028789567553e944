/*
 * Tracks how the device is held, as 0, 90, 180 or 270 degrees, and tells the server side through
 * the dispatcher when this changes. The sensor callback takes the value from the current display's
 * rotation when an activity has supplied one, and otherwise from the raw sensor angle. Both paths
 * go through updateOrientation, which debounces notices with a one-second timer. A user can
 * instead fix the orientation, which is stored in preferences; getCurrentOrientation returns the
 * sensed or the fixed value according to the sensor preference.
 */
package app.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import app.core.EventType;
import ru.jalvorio.svidu.app.App;

public class OrientationReceiver extends OrientationEventListener {

    private static volatile OrientationReceiver instance = null;
    private static volatile Display display;
    private EventDispatcher dispatcher;
    private Timer timer;
    private volatile int orientation = 0;
    private boolean defaultPortrait;
    private volatile int fixedOrientation;
    private volatile boolean sensorEnabled;

    public static OrientationReceiver getInstance() {
        return instance;
    }

    /**
     * Maps a screen orientation code to degrees: 0 gives 270, 1 gives 0 and any other code gives
     * 180. For 270, 180 and 0 this inverts getFixedOrientationCode.
     */
    public static int toDegrees(int screenOrient) {
        switch (screenOrient) {
            case 0:
                return 270;
            case 1:
                return 0;
            default:
                return 180;
        }
    }

    public OrientationReceiver(EventDispatcher dispatcher) {
        super(App.getInstance(), SensorManager.SENSOR_DELAY_NORMAL);
        try {
            this.dispatcher = dispatcher;
            WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display disp = wm.getDefaultDisplay();
                if (disp!=null) {
                    defaultPortrait = isDefaultPortrait(disp);
                }
            }

            sensorEnabled = PrefStore.getBooleanOr(PrefKey.ORIENTATION_SENSOR,true);
            // The fixed orientation defaults to 270. enable runs only when a usable sensor exists,
            // so without one the orientation changes only through setDisplay.
            fixedOrientation = PrefStore.getInt(PrefKey.SCREEN_ORIENTATION,270);
            if (canDetectOrientation())
                enable();

        } catch (Exception e) {
            AppLogger.error("OrientationReceiver", "~OrientationReceiver", e);
        }
        // Set after the try block, so the instance is published even if setup failed.
        instance = this;
    }

    /**
     * Returns true when rotation and configuration disagree: an unrotated or upside-down display
     * reported as landscape, or a quarter-turned one reported as portrait. In either case the
     * display's natural orientation is landscape. Errors yield false.
     */
    private static boolean isDefaultPortrait(Display display) {
        boolean def = false;
        try {
            Resources res = App.getInstance().getResources();
            Configuration cfg = res.getConfiguration();
            int rot = display.getRotation();
            if ((rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) && cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                def = true;
            } else if ((rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) && cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
                def = true;
            }
        } catch (Exception e) {
            AppLogger.error("OrientationReceiver", "~getDef", e);
        }
        return def;
    }

    // maps the display rotation to an orientation in degrees
    private static int computeRotation(boolean def, Display disp) {
        // For a true flag the rotation maps straight to degrees, so ROTATION_90 gives 90.
        // Otherwise each step is shifted back by 90, so ROTATION_0 gives 270 and ROTATION_90 gives
        // 0. Unknown rotations and errors give 0.
        int rot = 0;
        try {
            if (def) {
                switch (disp.getRotation()) {
                    case Surface.ROTATION_0: {
                        rot = 0;
                        break;
                    }
                    case Surface.ROTATION_90: {
                        rot = 90;
                        break;
                    }
                    case Surface.ROTATION_180: {
                        rot = 180;
                        break;
                    }
                    case Surface.ROTATION_270: {
                        rot = 270;
                        break;
                    }
                    default: {
                        rot = 0;
                        break;
                    }
                }
            } else {
                switch (disp.getRotation()) {
                    case Surface.ROTATION_0: {
                        rot = 270;
                        break;
                    }
                    case Surface.ROTATION_90: {
                        rot = 0;
                        break;
                    }
                    case Surface.ROTATION_180: {
                        rot = 90;
                        break;
                    }
                    case Surface.ROTATION_270: {
                        rot = 180;
                        break;
                    }
                    default: {
                        rot = 0;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error("OrientationReceiver", "~onOrientationChanged", e);
        }
        return rot;
    }

    /**
     * Fires once, after 1 s. The pending timer is cancelled first, so a burst of changes yields a
     * single event.
     */
    private void scheduleNotify() {
        if (timer != null)
            timer.cancel();
        timer = new Timer("TIMER_OrientationReceiver");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dispatcher.post("OrientationReceiver", EventType.ORNtoSRV_ORIENTATION_CHANGE);
            }
        }, 1000L);
    }

    public void release() {
        try {
            // Cleared first, so a later setDisplay stores rotations directly instead of scheduling
            // notices.
            instance = null;
            if (timer != null)
                timer.cancel();
            disable();
        } catch (Exception e) {
            AppLogger.error("OrientationReceiver","~release",e);
        }
    }

    /**
     * Code for the fixed orientation: 270 gives 0, 180 gives 2, and anything else, including 0 and
     * 90, gives 1.
     */
    public int getFixedOrientationCode() {
        switch (fixedOrientation) {
            case 270:
                return 0;
            case 180:
                return 2;
            default:
                return 1;
        }
    }

    public int getCurrentOrientation() {
        return sensorEnabled ? orientation : fixedOrientation;
    }

    public boolean isScreenOn(Context context) {
        // From API 20 the screen counts as on if any display is in a state other than off; earlier
        // releases ask the power manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            boolean on = false;
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for(Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF)
                    on = true;
            }
            return on;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }

    public void setDisplay(Activity activity) {
        try {
            if (activity==null) {
                display = null;
            } else {
                // Stored for onOrientationChanged, which then uses this display's rotation instead
                // of the raw sensor angle.
                display = activity.getWindowManager().getDefaultDisplay();
                if (isScreenOn(activity)) {
                    // The natural orientation is recomputed for this display. While the receiver
                    // is published, a change is reported through updateOrientation; otherwise it
                    // is stored silently.
                    int rot = computeRotation(isDefaultPortrait(display), display);
                    if (instance!=null)
                        updateOrientation(rot);
                    else
                        orientation = rot;
                }
            }
        } catch (Exception e) {
            AppLogger.error("OrientationReceiver","~setDisplay",e);
        }
    }

    /**
     * Degrees map to a requested activity orientation: 0 to landscape, 180 to reverse landscape,
     * anything else to portrait. The value is saved at once, and a notice is scheduled even if
     * nothing changed.
     */
    public void setOrientation(Activity activity, int orientation) {
        fixedOrientation = orientation;
        PrefStore.putIntNow(PrefKey.SCREEN_ORIENTATION,orientation);
        int o;
        switch (orientation) {
            case 0:
                o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 180:
                o = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        activity.setRequestedOrientation(o);
        scheduleNotify();
    }

    public void updateOrientation(int rot) {
        // Only a real change schedules a notice, so repeated callbacks with the same value post
        // nothing.
        if (orientation != rot) {
            orientation = rot;
            scheduleNotify();
        }
    }

    public void setSensorEnabled(Activity activity, boolean param) {
        PrefStore.putBooleanNow(PrefKey.ORIENTATION_SENSOR,param);
        sensorEnabled = param;
        // Enabling lets the activity follow the sensor in all four directions. Disabling reapplies
        // the stored fixed orientation, which also saves it and schedules the notice.
        if (param) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            scheduleNotify();
        } else {
            setOrientation(activity, fixedOrientation);
        }
    }

    @Override
    public void onOrientationChanged(int angle) {
        int rot;
        Display disp = display;
        // The sensor reports ORIENTATION_UNKNOWN when the device lies flat, and such readings are
        // ignored.
        if (angle==OrientationEventListener.ORIENTATION_UNKNOWN)
            return;
        if (disp != null) {
            rot = computeRotation(defaultPortrait, disp);
        } else {
            if (defaultPortrait) {
                // Without a display, the angle is sorted into 90-degree sectors centred on 0, 90,
                // 180 and 270. For a true flag, 300 gives 0 and 250 gives 90; otherwise each
                // result is shifted back by 90, so 300 gives 270. An angle of exactly 45 gives 0
                // in both branches.
                if (angle >= 315 || angle < 45) {
                    rot = 0;
                } else if (angle >= 225) {
                    rot = 90;
                } else if (angle >= 135) {
                    rot = 180;
                } else {
                    if (angle > 45)
                        rot = 270;
                    else
                        rot = 0;
                }
            } else {
                if (angle >= 315 || angle < 45) {
                    rot = 270;
                } else if (angle >= 225) {
                    rot = 0;
                } else if (angle >= 135) {
                    rot = 90;
                } else {
                    if (angle > 45)
                        rot = 180;
                    else
                        rot = 0;
                }
            }
        }
        updateOrientation(rot);
    }
}
