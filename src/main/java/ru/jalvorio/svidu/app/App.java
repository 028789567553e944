/*
 * Holds the Application in a static field set in onCreate, so getContext and getString work only
 * after the application has been created.
 */
package ru.jalvorio.svidu.app;

import android.app.Application;
import android.content.Context;

import app.core.AppDefaults;
import app.core.DeviceSetup;

/**
 * The application's context and resource strings, for code that has no context of its own.
 * Context declares getString(int) and getText(int) final, so the Application itself is the nested
 * Instance, which the manifest names.
 */
public class App {

    private static Instance instance;

    public static class Instance extends Application {

        @Override
        public void onCreate() {
            super.onCreate();
            // Set before the setup calls, so anything they reach through App already sees the
            // instance.
            instance = this;
            // DeviceSetup reads NOT_FIRST_START2 before AppDefaults sets it.
            DeviceSetup.setupDevice();
            AppDefaults.initSettings();
        }
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static String getString(int resId) {
        return instance.getResources().getString(resId);
    }
}
