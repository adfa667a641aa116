package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core;

/**
 * Pluggable rule for how long a fetched config stays fresh.
 */
public interface RemoteConfigCheckPolicy {
    /** Returns true if should fetch */
    boolean shouldRefetch(long lastFetchTime);
}
