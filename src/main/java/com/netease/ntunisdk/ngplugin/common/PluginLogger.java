/*
 * Static wrappers over android.util.Log that send every message under one fixed tag.
 */
package com.netease.ntunisdk.ngplugin.common;

import android.util.Log;

/** The plug-in layer's log, under the tag "NGPlugin". */
public class PluginLogger {
    private static final String TAG = "NGPlugin";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Logs at verbose level, below d.
     */
    public static void detail(String msg) {
        Log.v(TAG, msg);
    }

    /**
     * The tag argument becomes a prefix of the message, not the log tag.
     */
    public static void e(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    public static void logStackTrace(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
