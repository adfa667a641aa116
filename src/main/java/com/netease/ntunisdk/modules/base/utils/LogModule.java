/*
 * Log helper for the modules that joins one shared prefix onto each tag before passing it to
 * android.util.Log.
 */
package com.netease.ntunisdk.modules.base.utils;

import android.util.Log;

/**
 * Log helper shared by the modules; every tag is prefixed so the modules' lines can be filtered
 * together.
 */
public final class LogModule {

    /**
     * Joined with no separator, so tag "DeviceInfo" logs as "UniSDK Modules DeviceInfo".
     */
    private static final String PREFIX = "UniSDK Modules ";

    private LogModule() {}

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }
}
