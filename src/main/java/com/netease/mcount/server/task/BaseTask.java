/*
 * Holds the state shared by the server tasks, captured once at construction: the context, the key
 * pair, the device id from DeviceInfoCache and the per-key ClientLogConfigs. Subclasses override
 * getParams for GET requests and getBody for POST requests; both return null by default.
 */
package com.netease.mcount.server.task;

import android.content.Context;

import com.netease.mcount.clientlog.ClientLogConfigs;
import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.DeviceInfoCache;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseTask {
    protected final Context context;
    protected final String appKey;
    protected final String appSecret;
    protected final String deviceId;
    protected final ClientLogConfigs clientConfig;

    public BaseTask(Context context, String appKey, String appSecret) {
        super();
        this.context = context;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.deviceId = DeviceInfoCache.getUdid(context);
        clientConfig = ClientLogConfigs.getInstance(appKey, appSecret);
    }

    protected void log(String msg) {
        // Debug output is tagged with this task's key pair.
        DebugLog.logDebug(appKey, appSecret, msg);
    }

    protected ArrayList getParams() {
        return null;
    }

    protected JSONObject getBody() {
        return null;
    }
}
