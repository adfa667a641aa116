/*
 * Wraps android.util.Log, prefixing every message with "[OfflineResource]" and sending it to the
 * level the method names. A single process-wide debug flag, set through setDebug, gates only d; i,
 * w and e always log.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log;

import android.util.Log;

/**
 * 离线资源模块统一日志工具
 * 模块所有日志消息都带 [OfflineResource] 前缀，方便在 logcat 中以"OfflineResource"过滤
 */
public final class OfflineResourceLog {

    private static final String LOG_PREFIX = "OfflineResource";

    /**
     * This static state is off by default, so debug lines are dropped until setDebug(true) is
     * called.
     */
    private static boolean debug = false;

    private OfflineResourceLog() {
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static boolean isDebug() {
        return debug;
    }

    // ========== I ==========

    public static void i(String tag, String msg) {
        // The prefix is joined to the message with no space, giving for example
        // "[OfflineResource]fetchSync: ...".
        Log.i(tag, "[" + LOG_PREFIX + "]" + msg);
    }

    // ========== D ==========

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, "[" + LOG_PREFIX + "]" + msg);
        }
    }

    // ========== W ==========

    public static void w(String tag, String msg) {
        Log.w(tag, "[" + LOG_PREFIX + "]" + msg);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        Log.w(tag, "[" + LOG_PREFIX + "]" + msg, throwable);
    }

    // ========== E ==========

    public static void e(String tag, String msg) {
        Log.e(tag, "[" + LOG_PREFIX + "]" + msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, "[" + LOG_PREFIX + "]" + msg, throwable);
    }
}
