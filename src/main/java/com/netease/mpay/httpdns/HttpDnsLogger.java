/*
 * Writes tagged Android log lines at a level chosen by the shared logConfig, which setDebugMode
 * replaces wholesale; readers copy the reference into a local before checking its level.
 */
package com.netease.mpay.httpdns;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class HttpDnsLogger {


    public static LogConfig logConfig = new LogConfig(1);

    public static void logException(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        sw.flush();
        String msg = sw.toString();
        LogConfig logConfig = HttpDnsLogger.logConfig;
        // Stack traces are logged as WARN unless the level is below 0, as after
        // setDebugMode(false).
        if(logConfig.level >= 0) {
            log(msg, 0);
        }
    }

    public static void log(String msg, int logLevel) {
        // Levels -1, 0 and 2 map to ERROR, WARN and DEBUG; any other value, such as 1, logs as
        // INFO.
        String levelStr = "INFO";
        switch (logLevel) {
            case -1:
                levelStr = "ERROR";
                break;
            case 0:
                levelStr = "WARN";
                break;
            case 2:
                levelStr = "DEBUG";
                break;
        }
        String logLine = String.format("[%s]:%s", levelStr, msg);
        switch (logLevel) {
            case -1:
                Log.e("HttpDns", logLine);
                break;
            case 0:
                Log.w("HttpDns", logLine);
                break;
            case 2:
                Log.d("HttpDns", logLine);
                break;
            default:
                Log.i("HttpDns", logLine);
                break;
        }
    }

    public static void debug(String msg) {
        LogConfig logConfig = HttpDnsLogger.logConfig;
        // Debug output appears only at level 2 or above, which setDebugMode(true) sets.
        if(logConfig.level < 2)
            return;
        log(msg, 2);
    }

    public static synchronized void setDebugMode(boolean debug) {
        logConfig  = new LogConfig(debug? 2: -1);
    }
}
