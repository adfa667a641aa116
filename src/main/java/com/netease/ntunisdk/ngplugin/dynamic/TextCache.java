/*
 * Process-wide map, created eagerly, that PluginTextProxy reads to replace a string by its
 * resource entry name.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import java.util.HashMap;

/** Texts that replace the packaged strings, by resource entry name. */
public class TextCache {
    private static final TextCache instance = new TextCache();

    /**
     * A plain HashMap with no locking, so writers on one thread and readers on another must
     * synchronise themselves.
     */
    public final HashMap<String, String> textHashMap = new HashMap<>();

    public static TextCache getInstance() {
        return instance;
    }
}
