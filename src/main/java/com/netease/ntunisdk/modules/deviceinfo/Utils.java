/*
 * Reads and writes single values in one private shared-preferences file; every call looks the file
 * up again through the given context.
 */
package com.netease.ntunisdk.modules.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Device-info cache in the shared preferences file Constant.DEVICE_INFO_CACHE_FILE_NAME.
 */
public final class Utils {

    private Utils() {}

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(Constant.DEVICE_INFO_CACHE_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void spCache(Context context, String key, String value) {
        // apply writes to disk in the background, but a later spGet in the same process already
        // sees the new value.
        sp(context).edit().putString(key, value).apply();
    }

    /**
     * "" when nothing is cached under key.
     */
    public static String spGet(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void spCacheBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static boolean spGetBoolean(Context context, String key, boolean defaultValue) {
        return sp(context).getBoolean(key, defaultValue);
    }
}
