/*
 * Gives access to one private SharedPreferences file for the library's boolean and string values.
 * Every call looks the file up again from the context it is given, so this class keeps no state of
 * its own. Writes use apply, which updates the in-memory values at once and saves them to disk in
 * the background.
 */
package com.netease.environment.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's SharedPreferences. Without a context (before EnvManager.initSDK) reads give the
 * default and writes are dropped.
 */
public class SettingsPrefs {

    private static final String NAME = "netease_environment";

    private static SharedPreferences prefs(Context context) {
        // A null context yields null, which every getter and setter checks.
        return context == null ? null : context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        SharedPreferences sp = prefs(context);
        return sp == null ? def : sp.getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    public static String getString(Context context, String key, String def) {
        SharedPreferences sp = prefs(context);
        return sp == null ? def : sp.getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }
}
