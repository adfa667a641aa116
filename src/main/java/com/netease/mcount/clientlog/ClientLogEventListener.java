package com.netease.mcount.clientlog;

import java.util.Map;

public interface ClientLogEventListener {
    /**
     * Called with the agent's key and tag and the step of each client log that was saved; data
     * holds its ts, raw_info and unisdk_code.
     */
    void onClientLogSave(String appKey, String libTag, String step, Map<String, Object> data);
}
