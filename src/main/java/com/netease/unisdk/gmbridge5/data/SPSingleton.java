/*
 * Caches one SharedPreferences wrapper per file name, opened through the application context so no
 * Activity is held. applyMode hands out an Editor whose every put is applied on its own.
 */
package com.netease.unisdk.gmbridge5.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * One preferences file per name; applyMode() starts an edit whose puts are applied at once.
 */
public final class SPSingleton {
    private static final Map<String, SPSingleton> sInstances = new HashMap<>();

    private final SharedPreferences mPrefs;

    private SPSingleton(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /**
     * Synchronized so two first calls for the same name cannot create two wrappers; once a name is
     * cached, the context argument is ignored.
     */
    public static synchronized SPSingleton get(String name, Context context) {
        SPSingleton inst = sInstances.get(name);
        if (inst == null) {
            inst = new SPSingleton(context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE));
            sInstances.put(name, inst);
        }
        return inst;
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public Editor applyMode() {
        return new Editor();
    }

    public class Editor {
        public Editor putString(String key, String value) {
            // Each put makes its own edit and apply(), which updates memory at once and writes to
            // disk in the background, so chained puts are separate commits.
            mPrefs.edit().putString(key, value).apply();
            return this;
        }
    }
}
