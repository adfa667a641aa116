/*
 * Static facade that forwards HTTP DNS logging to one shared Logger with a normal tag and a
 * separate detail tag; the detail methods print only when that Logger has detail logging switched
 * on, and stack traces go out at warning level.
 */
package com.netease.ntunisdk.core.httpdns.widget;

import com.netease.ntunisdk.core.logs.Logger;

public class Logging {
    public static final Logger logger = new Logger("NeteaseHttpDns", "NeteaseHttpDnsDetail");

    public static void detail(String msg) {
        logger.detail(msg);
    }

    public static void d(String msg) {
        logger.d(msg);
    }

    public static void logStacktrace(Throwable t) {
        logger.logStackTrace(t);
    }

    public static void d(String format, Object... args) {
        logger.d(format, args);
    }

    public static void detail(String format, Object... args) {
        logger.detail(format, args);
    }
}
