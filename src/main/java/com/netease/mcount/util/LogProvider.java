package com.netease.mcount.util;

import com.netease.ntunisdk.spdloglib.util.Logging;

/**
 * Lets the spdlog library log exactly when mcount's debug log is on.
 */
public abstract class LogProvider {
    public static Logging.LogProvider getProvider() {
        return new Logging.LogProvider() {
            @Override
            public boolean isLogOpen() {
                return DebugLog.isEnabled();
            }
        };
    }
}
