// Stand-in for the Facebook core SDK (app events set-up): keeps the switches it is given, logs each under the tag "FacebookSdk" and contacts nothing.
package com.facebook;

import android.util.Log;

import java.util.Arrays;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";
    private static boolean autoInitEnabled;
    private static boolean fullyInitialized;

    private FacebookSdk() {
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i(TAG, "setAutoLogAppEventsEnabled " + enabled);
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        Log.i(TAG, "setDataProcessingOptions " + Arrays.toString(options) + " " + country + " " + state);
    }

    public static synchronized void setAutoInitEnabled(boolean enabled) {
        Log.i(TAG, "setAutoInitEnabled " + enabled);
        autoInitEnabled = enabled;
    }

    /** Initialises the SDK; with auto-init off the SDK stays uninitialised, as it does on a device. */
    public static synchronized void fullyInitialize() {
        fullyInitialized = autoInitEnabled;
        Log.i(TAG, "fullyInitialize " + fullyInitialized);
    }

    public static synchronized boolean isFullyInitialized() {
        return fullyInitialized;
    }
}
