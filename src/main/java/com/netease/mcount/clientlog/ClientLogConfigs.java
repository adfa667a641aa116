/*
 * Holds the client-log settings for each pair, plus a server URL and debug flag shared by the
 * whole process. loadConfig builds the ClientLogServerConfig once from JSON saved in PrefsStore,
 * and falls back to the default config when the stored text does not parse. saveConfig replaces
 * the in-memory config, saves it, and resets the stored transaction-id suffix to 0. needsRefresh
 * is true while the in-memory config is that default.
 */
package com.netease.mcount.clientlog;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.Constants;
import com.netease.mcount.storage.PrefsStore;
import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientLogConfigs {
    public static long lastWriteTime = 0L;
    public static long invalidTime = -1L;
    private static final Map instances = new ConcurrentHashMap();
    /**
     * Starts at Constants.serverUrl; setServer ignores empty values, so the URL cannot be cleared.
     */
    private static String server = Constants.serverUrl;
    private static boolean debugMode;
    public String appKey;
    public String bizKey;
    public volatile String gameId;
    public volatile String channelName;
    public volatile String subAppKey;
    public volatile String deviceId;
    /**
     * volatile, so the unlocked null check in loadConfig sees a value set by another thread.
     */
    private volatile ClientLogServerConfig serverConfig = null;

    public ClientLogConfigs(String appKey, String bizKey) {
        this.appKey = appKey;
        this.bizKey = bizKey;
    }

    public static void setDebugMode(boolean enable) {
        DebugLog.logError("ClientLogConfigs: setDebugMode: " + enable);
        debugMode = enable;
    }

    public static void setServer(String server) {
        DebugLog.logError("ClientLogConfigs: setServer: " + server);
        if (TextUtils.isEmpty(server)) {
            return;
        }
        ClientLogConfigs.server = server;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static ClientLogConfigs getInstance(String appKey, String bizKey) {
        String key = CommonUtils.joinKeys(appKey, bizKey);
        if (!instances.containsKey(key)) {
            synchronized (instances) {
                if (!instances.containsKey(key))
                    instances.put(key, new ClientLogConfigs(appKey, bizKey));
            }
        }
        return (ClientLogConfigs) instances.get(key);
    }

    public static String getServer() {
        return server;
    }

    public boolean needsRefresh(Context context) {
        ClientLogServerConfig config = loadConfig(context);
        // Only the default config has source 0; a config read from storage has source 1, so after
        // one successful load this returns false.
        return config.isLocalSource();
    }

    public ClientLogServerConfig loadConfig(Context context) {
        if (serverConfig == null) {
            // The lock is on the class, not the instance, so first loads for different pairs run
            // one at a time.
            synchronized (ClientLogConfigs.class) {
                if (serverConfig == null) {
                    try {
                        PrefsStore prefsStore = new PrefsStore(context, appKey, bizKey);
                        // Text that is not a JSON object, or that lacks a key fromLocalJson
                        // requires, raises JSONException and leads to the default config.
                        JSONObject obj = new JSONObject(prefsStore.getConfig());
                        serverConfig = ClientLogServerConfig.fromLocalJson(obj);
                    } catch (JSONException e) {
                        log("ClientLogConfigs: failed to load config from storage: " + e.getMessage());
                        serverConfig = new ClientLogServerConfig();
                    }
                }
            }
        }
        return serverConfig;
    }

    /**
     * A null config is ignored and the current one kept; this method locks the instance, a
     * different lock from the one loadConfig uses.
     */
    public synchronized void saveConfig(Context context, ClientLogServerConfig config) {
        if (config == null) {
            return;
        }
        // Memory is updated before saving, so a JSON failure while saving still leaves the new
        // config in use.
        serverConfig = config;
        try {
            PrefsStore prefsStore = new PrefsStore(context, appKey, bizKey);
            prefsStore.saveConfig(config.toJson().toString());
            prefsStore.saveTransactionIdSuffix(0);
        } catch (JSONException e) {
            DebugLog.logException(e);
        }
    }

    private void log(String log) {
        DebugLog.logError(appKey, bizKey, log);
    }
}
