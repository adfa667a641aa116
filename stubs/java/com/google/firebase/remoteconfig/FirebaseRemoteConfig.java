// Stand-in for Firebase Remote Config: a fetch activates the parameters the console holds for this app (none, unless a test's own call publishes some); an unset parameter gives the static default; contacts nothing.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 43200L;
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    /** The active parameters, as the last activated fetch left them. */
    private final Map<String, String> active = new HashMap<>();
    /** The parameters the console holds for this app. */
    private final Map<String, String> published = new HashMap<>();
    private long minimumFetchIntervalInSeconds = DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;
    private long lastFetchMillis = -1;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalInSeconds = settings.minimumFetchIntervalInSeconds;
        return Tasks.forResult(null);
    }

    /** The console's side: publishes a parameter for the next fetch (a test's own call). */
    public synchronized void publish(String key, String value) {
        published.put(key, value);
    }

    /** Succeeds with true when the fetch brought parameters other than the active ones, now active. */
    public synchronized Task<Boolean> fetchAndActivate() {
        lastFetchMillis = System.currentTimeMillis();
        boolean changed = !active.equals(published);
        active.clear();
        active.putAll(published);
        Log.i(TAG, "fetchAndActivate: " + (changed ? "activated " + active : "nothing new"));
        return Tasks.forResult(changed);
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (Map.Entry<String, String> e : active.entrySet()) {
            all.put(e.getKey(), new FirebaseRemoteConfigValue(e.getValue()));
        }
        return all;
    }

    public synchronized String getInfo() {
        return "lastFetchMillis=" + lastFetchMillis + ", minimumFetchIntervalInSeconds=" + minimumFetchIntervalInSeconds;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return TRUE.matcher(getString(key)).matches();
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0D;
        }
    }
}
