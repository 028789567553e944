package ru.jalvorio.svidu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import app.core.AppDefaults;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.service.MyService;
import ru.jalvorio.svidu.ui.MainActivity;

/**
 * Android's part, as Robolectric plays it: the launcher starts MainActivity, the service is
 * created and its binder handed to bindService, and the permission request is answered as a user
 * who allows would.
 */
public class AppHost {

    public final Application app;
    public final MyService service;
    public ActivityController<MainActivity> controller;
    private ShadowActivity.PermissionsRequest answered;

    public AppHost(Application app) {
        this.app = app;
        service = Robolectric.buildService(MyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(new Intent(app, MyService.class)));
    }

    public MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

    /**
     * Grants what MainActivity asked for, as the system's prompt would, and tells it.
     */
    public void answerPermissions() {
        ShadowActivity activity = shadowOf((Activity) controller.get());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        if (request == null || request == answered)
            return;
        answered = request;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public void grantAll() {
        shadowOf(app).grantPermissions(AppDefaults.permissions);
    }

    /**
     * Runs the main looper, while other threads work, until the condition holds or the time is up.
     */
    public static boolean runUntil(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return true;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static Callable<Boolean> dialogOpen(final Activity activity, final Class<?> dialog) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDialogFragment.findFragment(activity, dialog) != null;
            }
        };
    }
}
