/*
 * Static pass-through to android.util.Log at debug, info, warning and error level, keeping the
 * caller's tag.
 */
package com.netease.ntunisdk.order_assistant;

import android.util.Log;

/**
 * Log output of the order-fail guide.
 */
public class LogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * This form also logs the throwable's stack trace after the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
