/*
 * Decides whether to fetch again by checking whether more than a fixed positive interval has
 * passed since the last fetch. A timestamp of zero or less counts as never fetched.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.impl;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core.RemoteConfigCheckPolicy;

public class RemoteConfigIntervalCheckPolicy implements RemoteConfigCheckPolicy {

    private final long intervalMs;
    public RemoteConfigIntervalCheckPolicy(long intervalMs) {
        if (intervalMs <= 0) {
            throw new IllegalArgumentException("intervalMs must be positive");
        }
        this.intervalMs = intervalMs;
    }

    @Override
    public boolean shouldRefetch(long lastFetchTime) {
        if (lastFetchTime <= 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        // With an interval of 60000 and a last fetch at 100000, a current time of 160000 gives
        // 60000 and returns false, while 160001 returns true.
        return now - lastFetchTime > intervalMs;
    }

    public long getIntervalMs() {
        return intervalMs;
    }
}
