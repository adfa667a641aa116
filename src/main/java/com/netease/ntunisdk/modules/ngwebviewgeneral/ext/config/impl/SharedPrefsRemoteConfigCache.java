/*
 * Persists each config as two entries in one private SharedPreferences file: the JSON under the
 * key plus "_json" and the fetch time under the key plus "_time". Writes use apply, so they update
 * memory at once and reach disk in the background. A missing time reads as 0, which the interval
 * policy treats as never fetched.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core.IRemoteConfigCache;

public class SharedPrefsRemoteConfigCache implements IRemoteConfigCache {
    private static final String PREFS_NAME = "ngwebview_config_cache";
    private static final String SUFFIX_JSON = "_json";
    private static final String SUFFIX_TIME = "_time";

    private final SharedPreferences prefs;

    public SharedPrefsRemoteConfigCache(Context context) {
        // Using the application context keeps the cache from holding on to a shorter-lived
        // context.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String load(String key) {
        return prefs.getString(key + SUFFIX_JSON, null);
    }

    @Override
    public void save(String key, String json, long timestamp) {
        // Both values go in one edit, so the JSON and its timestamp are applied together.
        prefs.edit().putString(key + SUFFIX_JSON, json)
                .putLong(key + SUFFIX_TIME, timestamp)
                .apply();
    }

    @Override
    public long getLastFetchTime(String key) {
        return prefs.getLong(key + SUFFIX_TIME, 0L);
    }

    @Override
    public void clear(String key) {
        prefs.edit().remove(key + SUFFIX_JSON)
                .remove(key + SUFFIX_TIME)
                .apply();
    }

    @Override
    public void clearAll() {
        // This wipes every entry in the file, including those saved under other providers' keys.
        prefs.edit().clear().apply();
    }
}
