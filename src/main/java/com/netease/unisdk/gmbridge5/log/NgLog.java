/*
 * A thin wrapper over android.util.Log in which debug and warning lines appear only while the
 * static isDebug flag is on, and errors always appear. Formatting uses Locale.US, so numbers print
 * the same on every device. Disabled lines are skipped before any formatting is done.
 */
package com.netease.unisdk.gmbridge5.log;

import android.util.Log;

import java.util.Locale;

/**
 * The GM bridge's log: silent unless isDebug, except errors; a message with arguments is a
 * String.format pattern.
 */
public final class NgLog {
    public static boolean isDebug = false;

    private NgLog() {
    }

    public static void d(String tag, String msg, Object... args) {
        if (isDebug) {
            Log.d(tag, format(msg, args));
        }
    }

    public static void w(String tag, String msg, Object... args) {
        if (isDebug) {
            Log.w(tag, format(msg, args));
        }
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    private static String format(String msg, Object... args) {
        // With no arguments the message is logged as-is, so a '%' in it is not read as a pattern;
        // with arguments, a malformed pattern throws from String.format.
        return args.length == 0 ? msg : String.format(Locale.US, msg, args);
    }
}
