/*
 * Writes caught exceptions to the Android error log under one fixed tag, with the location label
 * in brackets before the exception text and the stack trace attached; the one-argument form uses
 * an empty label.
 */
package com.netease.environment.settings;

import android.util.Log;

/**
 * Reports an exception that the library caught and survived: it is written to the log with its
 * stack trace, tagged with where it happened.
 */
public class ExceptionReporter {

    private static final String TAG = "EnvException";

    public static void report(Throwable e) {
        report(e, "");
    }

    public static void report(Throwable e, String where) {
        Log.e(TAG, "[" + where + "] " + e, e);
    }
}
