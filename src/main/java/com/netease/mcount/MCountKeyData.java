/*
 * Has no state of its own: the constructor only hands the URL to ClientLogConfigs, so its effect
 * is global and outlives the object.
 */
package com.netease.mcount;

import com.netease.mcount.clientlog.ClientLogConfigs;

/**
 * The config server of mcount: making one with a URL points every later config fetch there (an
 * empty URL keeps the current server).
 */
public class MCountKeyData {
    public MCountKeyData(String url) {
        ClientLogConfigs.setServer(url);
    }
}
