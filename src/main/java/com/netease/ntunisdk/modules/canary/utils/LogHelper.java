/*
 * Thin wrappers over android.util.Log that take the caller's own tag; the one-argument e logs
 * under the fixed CanaryControl tag.
 */
package com.netease.ntunisdk.modules.canary.utils;

import android.util.Log;

/**
 * 灰度控制日志工具
 */
public final class LogHelper {

    private static final String DEFAULT_TAG = "CanaryControl";

    private LogHelper() {}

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

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * For callers with no tag of their own, such as FingerprintGenerator.
     */
    public static void e(String msg) {
        Log.e(DEFAULT_TAG, msg);
    }
}
