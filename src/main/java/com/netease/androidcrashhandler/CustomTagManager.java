/*
 * Keeps the game's custom tags in one concurrent map that CUtil copies into each report; setting a
 * key again replaces its value.
 */
package com.netease.androidcrashhandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's custom tags, sent with every report.
 */
public class CustomTagManager {
    private static final CustomTagManager sInstance = new CustomTagManager();
    /**
     * ConcurrentHashMap takes no nulls, so a null key or string value throws NullPointerException.
     */
    private final Map<String, Object> mTags = new ConcurrentHashMap<>();

    private CustomTagManager() {
    }

    public static CustomTagManager getInstance() {
        return sInstance;
    }

    public void setCustomTag(String key, String value) {
        mTags.put(key, value);
    }

    public void setCustomTag(String key, long value) {
        mTags.put(key, value);
    }

    public void removeCustomTag(String key) {
        mTags.remove(key);
    }

    public Map<String, Object> getTags() {
        return new HashMap<>(mTags);
    }
}
