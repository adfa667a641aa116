/*
 * Thin wrappers over android.util.Log that insert a "[Fallback]" marker before each message with
 * no space, so tag "T" and message "start" log "[Fallback]start" under tag T. A static debug flag
 * is stored and read through setDebug and isDebug. None of the logging methods consult it, so
 * callers must gate their own debug output.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.support;

import android.util.Log;

/**
 * Fallback 模块日志工具类
 * <p>
 * 统一处理 fallback 模块的日志输出。
 * 所有日志都会添加 [Fallback] 前缀便于过滤。
 *
 */
public final class FallbackLog {

    private static final String LOG_PREFIX = "Fallback";

    /**
     * Defaults to false and is shared process-wide until setDebug changes it.
     */
    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        FallbackLog.debug = debug;
    }

    /**
     * 判断是否开启调试日志
     */
    public static boolean isDebug() {
        return debug;
    }

    /**
     * INFO 级别日志
     */
    public static void i(String tag, String message) {
        Log.i(tag, "[" + LOG_PREFIX + "]" + message);
    }

    /**
     * DEBUG 级别日志
     */
    public static void d(String tag, String message) {
        Log.d(tag, "[" + LOG_PREFIX + "]" + message);
    }

    /**
     * WARNING 级别日志
     */
    public static void w(String tag, String message) {
        Log.w(tag, "[" + LOG_PREFIX + "]" + message);
    }

    /**
     * WARNING 级别日志（带 Throwable）
     */
    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, "[" + LOG_PREFIX + "]" + message, throwable);
    }

    /**
     * ERROR 级别日志
     */
    public static void e(String tag, String message) {
        Log.e(tag, "[" + LOG_PREFIX + "]" + message);
    }

    /**
     * ERROR 级别日志（带 Throwable）
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, "[" + LOG_PREFIX + "]" + message, throwable);
    }
}
