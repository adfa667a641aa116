/*
 * Info lines go out only while CrashHunterCore's lib log is on; errors are always written to the
 * platform log.
 */
package com.netease.androidcrashhandler.util;

import android.util.Log;

import com.netease.androidcrashhandler.CrashHunterCore;

/**
 * The kit's log, silenced when CrashHunterCore's lib log is switched off.
 */
public class LogUtils {
    public static void i(String tag, String msg) {
        if (CrashHunterCore.getInstance().isEnableLibLog()) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
