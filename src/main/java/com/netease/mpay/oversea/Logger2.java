/*
 * Every method checks the shared flag set by setEnabled and, only when it is on, writes to logcat
 * under the tag "MpayOversea" at its own level. log(String) and log(tag, message) write at debug
 * level, log(Throwable) writes at error level with the stack trace, and debug, info and warn write
 * at verbose, info and warn.
 */
package com.netease.mpay.oversea;

import android.util.Log;

/**
 * The account SDK's log: lines go to logcat under one tag, and only while debug mode is on
 * (SdkContext.init sets it from the game config).
 */
public final class Logger2 {
    private static final String TAG = "MpayOversea";
    /**
     * volatile, so a change made by setEnabled on one thread is seen at once by threads that log.
     */
    private static volatile boolean enabled;

    private Logger2() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void log(String message) {
        if (enabled) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(TAG, tag + ": " + message);
        }
    }

    public static void log(Throwable t) {
        if (enabled) {
            Log.e(TAG, String.valueOf(t), t);
        }
    }

    public static void debug(String message) {
        if (enabled) {
            Log.v(TAG, String.valueOf(message));
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w(TAG, String.valueOf(message));
        }
    }
}
