/*
 * Static logging helper over android.util.Log that adds a "[PerformanceMonitor]" prefix to every
 * message at info, debug, warn and error level. The debug flag is a process-wide switch: the log
 * methods never read it, so callers must check isDebug themselves before logging.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log;

/**
 * 性能监控日志
 */
public final class PerformanceLog {
    private static final String LOG_PREFIX = "PerformanceMonitor";
    /**
     * Off by default; setDebug changes it for every caller, and i, d, w and e log whatever its
     * value.
     */
    private static boolean debug = false;

    private PerformanceLog() {
    }

    public static void setDebug(boolean debug) {
        PerformanceLog.debug = debug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, "[" + LOG_PREFIX + "]" + msg);
    }
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, "[" + LOG_PREFIX + "]" + msg);
    }
    public static void w(String tag, String msg) {
        android.util.Log.w(tag, "[" + LOG_PREFIX + "]" + msg);
    }
    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, "[" + LOG_PREFIX + "]" + msg, tr);
    }
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, "[" + LOG_PREFIX + "]" + msg);
    }
    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, "[" + LOG_PREFIX + "]" + msg, tr);
    }

}
