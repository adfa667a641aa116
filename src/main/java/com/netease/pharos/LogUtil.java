/*
 * Thin wrappers over android.util.Log at the debug, info and warning levels. Every message goes
 * out unchanged; only the tag gets a default.
 */
package com.netease.pharos;

import android.util.Log;

/**
 * Pharos logging; a null tag is logged under "Pharos".
 */
public class LogUtil {
    private static final String TAG = "Pharos";

    public static void d(String tag, String msg) {
        Log.d(tag == null ? TAG : tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag == null ? TAG : tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag == null ? TAG : tag, msg);
    }
}
