/*
 * Wraps android.util.Log with one process-wide switch. Debug output follows the volatile flag,
 * which any thread may set; error output ignores it.
 */
package com.netease.environment.utils;

import android.util.Log;

/**
 * Log output of the text-review library. It is off until EnvManager.enableLog(true); errors are
 * always written.
 */
public class Log2 {

    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
