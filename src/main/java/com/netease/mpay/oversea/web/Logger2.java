/*
 * Debug-only logging helpers. Every output path checks the static Config.debug flag, so nothing is
 * written until a Config has been built with debug on. All messages go to Logcat under one tag.
 */
package com.netease.mpay.oversea.web;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

abstract class Logger2 {
    public static void log(String message) {
        if (Config.debug) {
            Log.d("Mpay-Webview-Js", message);
        }
    }

    public static void logWithObjects(String message, Object... objects) {
        log("\n\n\n" + "=========== " + message + " ===========\n");
        for (Object object : objects) {
            logObject(object);
        }
    }

    /**
     * Strings and null are printed as they are. Other objects are printed as their class name
     * followed by each public field and its value, read by reflection.
     */
    private static void logObject(Object object) {
        if (!Config.debug) {
            return;
        }
        if (object == null) {
            Log.d("Mpay-Webview-Js", "null");
            return;
        }
        if (object instanceof String) {
            Log.d("Mpay-Webview-Js", "" + object);
            return;
        }
        StringBuffer sb = new StringBuffer();
        Class<?> objClass = object.getClass();
        sb.append(object.getClass().getName() + "\n");
        try {
            Field[] fields = objClass.getFields();
            for (Field field : fields) {
                sb.append(field.getName() + ": " + field.get(object) + "\t");
            }
            Log.d("Mpay-Webview-Js", sb.toString());
        } catch (SecurityException e) {
            logException(e);
        } catch (IllegalArgumentException e) {
            logException(e);
        } catch (IllegalAccessException e) {
            logException(e);
        }
    }

    /**
     * Renders the full stack trace into a string and passes it to log, so each trace becomes one
     * Logcat entry.
     */
    public static void logException(Throwable e) {
        if (Config.debug) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            log(sw.toString());
        }
    }
}
