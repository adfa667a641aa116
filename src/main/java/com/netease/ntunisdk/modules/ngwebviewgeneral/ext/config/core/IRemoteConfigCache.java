package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core;

public interface IRemoteConfigCache {
    String load(String key);
    void save(String key, String json, long timestamp);
    /** Returns last fetch timestamp in millis, 0 means never fetched */
    long getLastFetchTime(String key);
    /**
     * Removes both the stored JSON and its fetch time for one key.
     */
    void clear(String key);
    void clearAll();
}
