/*
 * Holds the review patterns. savePatterns writes the key-to-expression object as a JSON string in
 * the library's preferences and drops the compiled cache; loadPatterns compiles the stored set
 * lazily on its next call. Both methods are synchronized on the class, so a save made during a
 * load waits, and a load never hands out a half-built map. The LinkedHashMap keeps keys in the
 * order the JSON iterator gives them.
 */
package com.netease.environment.patterns;

import android.content.Context;

import com.netease.environment.regex.Pattern;
import com.netease.environment.settings.SettingsPrefs;
import com.netease.environment.utils.Log2;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the review patterns that the init box hands out, as a JSON object of key to regular
 * expression in the library's preferences, and their compiled form in memory.
 */
public class PatternLoader {

    private static final String TAG = "PatternLoader";
    private static final String KEY_PATTERNS = "patterns";

    /**
     * Null means not yet compiled, or cleared by a save. Once built, the same unmodifiable map
     * goes to every caller until the next save.
     */
    private static Map<String, Pattern> compiled;

    /** The compiled patterns by key; an expression that does not compile is logged and left out. */
    public static synchronized Map<String, Pattern> loadPatterns(Context context) {
        if (compiled == null) {
            Map<String, Pattern> map = new LinkedHashMap<>();
            try {
                // Before any save, or without a context, the stored value is "{}" and the result
                // is an empty map.
                JSONObject json = new JSONObject(SettingsPrefs.getString(context, KEY_PATTERNS, "{}"));
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        // A bad expression loses only its own key; the rest still compile.
                        map.put(key, Pattern.compile(json.getString(key)));
                    } catch (Exception e) {
                        Log2.error(TAG, "bad pattern " + key + ": " + e);
                    }
                }
            } catch (Exception e) {
                // Unreadable stored JSON yields an empty map, which is cached like any other
                // result until the next save.
                Log2.error(TAG, "stored patterns unreadable: " + e);
            }
            compiled = Collections.unmodifiableMap(map);
        }
        return compiled;
    }

    /** Replaces the stored patterns; the next load compiles the new set. */
    public static synchronized void savePatterns(Context context, JSONObject patterns) {
        SettingsPrefs.putString(context, KEY_PATTERNS, patterns.toString());
        compiled = null;
    }
}
