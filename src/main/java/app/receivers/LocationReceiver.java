/*
 * Keeps the newest GPS fix from the OS and delivers it two ways: a timer sends it as a frame to
 * the attached media session, and addLocation copies it into a caller's snapshot map. start reads
 * preferences, subscribes to GPS updates and schedules the timer; stop undoes all of it and clears
 * the stored fixes. The constructor publishes itself as the static instance and starts at once.
 * Fields are volatile because the OS callback, the timer thread and callers reach them from
 * different threads.
 */
package app.receivers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import mediastream.MediaSession;
import ru.jalvorio.svidu.app.App;

public class LocationReceiver implements LocationListener {

    private volatile Location location = null; //last location from OS
    private volatile Location lastSent = null; //last location sent
    private volatile boolean enabled = false;
    private volatile MediaSession session;
    private LocationManager locationManager;
    private Timer timer;

    private static LocationReceiver instance;

    public static LocationReceiver getInstance() {
        return instance;
    }

    public LocationReceiver(EventDispatcher dispatcher) {
        instance = this;
        start();
    }

    /**
     * Returns null when no fix is stored. With sentOnly true it also returns null when the fix is
     * the same object returned before, so an unchanged fix is sent once; identity is compared, not
     * coordinates. Every successful call marks the fix as sent, including calls from addLocation,
     * so a fix already put into a snapshot is skipped by the timer. Altitude and accuracy keys
     * appear only when the Location has them, and accuracy keys only from API 26.
     */
    private synchronized HashMap<String, Object> getLastLocationObject(boolean sentOnly) {
        try {
            Location loc = location;
            if (loc == null)
                return null;
            if (sentOnly && loc == lastSent)
                return null;
            lastSent = loc;
            HashMap<String, Object> h = new HashMap<>();
            h.put("longitude", loc.getLongitude());
            h.put("latitude", loc.getLatitude());
            h.put("time", loc.getTime());
            if (loc.hasAltitude())
                h.put("altitude", loc.getAltitude());
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                if (loc.hasVerticalAccuracy())
                    h.put("vertical", loc.getVerticalAccuracyMeters());
                if (loc.hasBearingAccuracy())
                    h.put("bearing", loc.getBearingAccuracyDegrees());
                if (loc.hasSpeedAccuracy())
                    h.put("speed", loc.getSpeedAccuracyMetersPerSecond());
            }
            return h;
        } catch (Exception e) {
            AppLogger.error("LocationReceiver","~getLastLocationObject",e);
            return null;
        }
    }

    private void sendLocation() {
        // The session is read once into a local, so a concurrent removeListener cannot null it
        // between the check and the send.
        MediaSession s = session;
        if (s != null) {
            HashMap<String, Object> loc = getLastLocationObject(true);
            if (loc != null)
                s.sendFrame(6, 0, MediaSession.paramsToBytes(loc));
        }
    }

    public void addLocation(HashMap<String, Object> snapshot) {
        // Does nothing while location is disabled or the map is null; otherwise it adds the fix
        // under "location", even if it was already sent.
        if (enabled && snapshot != null) {
            HashMap<String, Object> loc = getLastLocationObject(false);
            if (loc != null)
                snapshot.put("location",loc);
        }
    }

    public void setListener(MediaSession s) {
        synchronized (this) {
            session = s;
        }
    }

    public void stop() {
        try {
            synchronized (this) {
                enabled = false;
                location = null;
                lastSent = null;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                    locationManager = null;
                }
            }
        } catch (Exception e) {
            AppLogger.error("LocationReceiver","~close",e);
        }
    }

    public void removeListener(MediaSession s) {
        synchronized (this) {
            // Clears the session only if it is still the one passed, so a stale caller cannot
            // detach a newer session.
            if (session == s)
                session = null;
        }
    }

    @SuppressLint("MissingPermission")
    public void start() {
        synchronized (this) {
            // Stopping first drops any earlier timer and subscription, so a repeated start
            // restarts instead of stacking listeners.
            stop();
            try {
                enabled = PrefStore.getBooleanOr(PrefKey.LOCATION_ENABLE, true);
                if (enabled) {
                    //updates every 2500 ms (2.5 sec) or 1 m
                    locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2500L, 1.0F, this);
                    // The send interval is in seconds, with a default of 5; zero or less disables
                    // periodic sending, though snapshots still get the fix. For 5, the first send
                    // comes after 1 s and then every 5000 ms.
                    int sec = PrefStore.getInt(PrefKey.LOCATION_INTERVAL, 5);
                    if (sec>0) {
                        timer = new Timer("TIMER_LocationReceiver");
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    sendLocation();
                                } catch (Exception e) {
                                    AppLogger.error("LocationReceiver","~timer",e);
                                }
                            }
                        }, 1000L, sec * 1000);
                    }
                }
            } catch (Exception e) {
                AppLogger.error("LocationReceiver","~restart",e);
            }
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Only stores the fix; sending happens on the timer thread.
        location = loc;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }


}
