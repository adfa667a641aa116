package com.netease.mcount.clientlog;

import java.util.Map;

public interface ClientLogEventListener {
    /**
     * Called with the keys and channel of the event that was saved; data holds that event's
     * fields.
     */
    void onClientLogSave(String appKey, String event, String channel, Map<String, Object> data);
}
