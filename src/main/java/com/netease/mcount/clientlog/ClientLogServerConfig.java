/*
 * Upload and cache settings for one pair, tagged with their source: 0 for built-in defaults, 1 for
 * locally stored JSON, 2 for a server response. fromServerJson turns upload_interval from seconds
 * into milliseconds and takes the server's timestamp. fromLocalJson reads milliseconds, as toJson
 * writes them, and also reads drpf_config. toJson writes the form fromLocalJson reads, so a saved
 * server config comes back with source 1. Apart from exclude_keys, log_level,
 * exclude_step_pattern, drpf_config and timestamp, each key is required, and a missing one throws
 * JSONException.
 */
package com.netease.mcount.clientlog;

import com.netease.mcount.LogLevel;
import com.netease.mcount.drpf.DRPFConfig;
import com.netease.mcount.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientLogServerConfig {

    public static ClientLogServerConfig fromLocalJson(JSONObject json) throws JSONException {
        ClientLogServerConfig config = new ClientLogServerConfig(1);
        config.enabled = json.getBoolean("enabled");
        // The stored value is already in milliseconds, because toJson writes uploadInterval as is,
        // so no conversion is made here.
        config.uploadInterval = json.getInt("upload_interval");
        config.uploadOnlyWifi = json.getBoolean("upload_only_wifi");
        config.uploadBatch = json.getInt("upload_batch");
        config.maxCacheItems = json.getInt("max_cache_items");
        config.maxItemsOneRound = json.getInt("max_items_one_round");
        config.expireTime = json.getLong("expire_time");
        config.compress = json.getBoolean("compress");
        config.excludedKeys = new ArrayList<String>();
        // Optional; when absent, the list stays empty.
        JSONArray arr = json.optJSONArray("exclude_keys");
        if (arr != null) {
            for (int i = 0; i < arr.length(); ++i) {
                config.excludedKeys.add(arr.getString(i));
            }
        }
        config.baseTransactionId = json.getString("base_transaction_id");
        config.logLevel = json.optString("log_level", LogLevel.DISABLED.name());
        // toJson does not save serverTimestamp, so a reloaded config carries its load time, in
        // seconds.
        config.serverTimestamp = System.currentTimeMillis() / 1000L;
        // optString yields an empty string when the key is absent.
        config.excludeStepPattern = json.optString("exclude_step_pattern");
        config.drpfConfig = DRPFConfig.fromLocalJson(json.optJSONObject("drpf_config"));
        DebugLog.logDebug("ClientLogServerConfig: fromLocalJson: " + config);
        return config;
    }

    public static ClientLogServerConfig fromServerJson(JSONObject json) throws JSONException {
        ClientLogServerConfig config = new ClientLogServerConfig(2);
        config.enabled = json.getBoolean("enabled");
        // The server sends seconds: 30 becomes 30000 ms, which ClientLogAlarmer then uses as its
        // delay.
        config.uploadInterval = json.getInt("upload_interval") * 1000L;
        config.uploadOnlyWifi = json.getBoolean("upload_only_wifi");
        config.uploadBatch = json.getInt("upload_batch");
        config.maxCacheItems = json.getInt("max_cache_items");
        config.maxItemsOneRound = json.getInt("max_items_one_round");
        config.expireTime = json.getLong("expire_time");
        config.compress = json.getBoolean("compress");
        config.excludedKeys = new ArrayList<String>();
        JSONArray arr = json.optJSONArray("exclude_keys");
        if (arr != null) {
            for (int i = 0; i < arr.length(); ++i) {
                config.excludedKeys.add(arr.getString(i));
            }
        }
        config.baseTransactionId = json.getString("base_transaction_id");
        config.logLevel = json.optString("log_level", LogLevel.DISABLED.name());
        // Falls back to the current time in seconds when the response has no timestamp.
        config.serverTimestamp = json.optLong("timestamp", System.currentTimeMillis() / 1000L);
        // drpf_config is not read here, so a server config keeps the default DRPFConfig set by the
        // constructor.
        config.excludeStepPattern = json.optString("exclude_step_pattern");
        DebugLog.logDebug("ClientLogServerConfig: fromServerJson: " + config);
        return config;
    }

    /**
     * Set only by the constructor; isLocalSource tests it for 0.
     */
    private final int source;
    public boolean enabled;
    public long uploadInterval; // in milliseconds
    public boolean uploadOnlyWifi;
    public int uploadBatch;
    public int maxCacheItems;
    public int maxItemsOneRound;
    /**
     * ClientLogUploader multiplies this by 1000 before comparing it with times in milliseconds.
     */
    public long expireTime; // in seconds
    public boolean compress;
    public List<String> excludedKeys;
    public String baseTransactionId;
    public String logLevel;
    public long serverTimestamp;
    public String excludeStepPattern;
    public DRPFConfig drpfConfig;

    /**
     * Builds a source-0 config, which ClientLogConfigs.needsRefresh reports as needing a refresh;
     * it is logged at error level.
     */
    public ClientLogServerConfig() {
        this(0);
        DebugLog.logError("ClientLogServerConfig: fromNone: " + this);
    }

    @Override
    public String toString() {
        return "ClientLogServerConfig{" +
                "source=" + source +
                ", enabled=" + enabled +
                ", uploadInterval=" + uploadInterval +
                ", uploadOnlyWIFI=" + uploadOnlyWifi +
                ", uploadBatch=" + uploadBatch +
                ", maxCacheItems=" + maxCacheItems +
                ", maxItemsOneRound=" + maxItemsOneRound +
                ", expireTime=" + expireTime +
                ", compress=" + compress +
                ", excludedKeys=" + excludedKeys +
                ", baseTransactionId='" + baseTransactionId + '\'' +
                ", logLevel='" + logLevel + '\'' +
                ", serverTimestamp=" + serverTimestamp +
                ", excludeStepPattern='" + excludeStepPattern + '\'' +
                ", drpfConfig=" + drpfConfig +
                '}';
    }

    private ClientLogServerConfig(int source) {
        this.source = source;
        this.enabled = true;
        // The defaults are a 10 s interval, batches of 50, at most 10000 cached items, 100 items
        // per round and a 604800 s (7-day) expiry.
        this.uploadInterval = 10000;
        this.uploadOnlyWifi = false;
        this.uploadBatch = 50;
        this.maxCacheItems = 10000;
        this.maxItemsOneRound = 100;
        this.expireTime = 604800;
        this.compress = false;
        this.excludedKeys = new ArrayList<String>();
        this.baseTransactionId = "";
        this.logLevel = LogLevel.DISABLED.name();
        this.serverTimestamp = System.currentTimeMillis() / 1000L;
        this.excludeStepPattern = "";
        this.drpfConfig = new DRPFConfig();
    }

    /**
     * source and serverTimestamp are not written, so neither survives a save and reload.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("enabled", enabled);
        json.put("upload_interval", uploadInterval);
        json.put("upload_only_wifi", uploadOnlyWifi);
        json.put("upload_batch", uploadBatch);
        json.put("max_cache_items", maxCacheItems);
        json.put("max_items_one_round", maxItemsOneRound);
        json.put("expire_time", expireTime);
        json.put("compress", compress);
        json.put("exclude_keys", new JSONArray(excludedKeys));
        json.put("base_transaction_id", baseTransactionId);
        json.put("log_level", logLevel);
        json.put("exclude_step_pattern", excludeStepPattern);
        // The drpf_config key is left out when drpfConfig is null; fromLocalJson reads it with
        // optJSONObject.
        if (drpfConfig != null) {
            json.put("drpf_config", drpfConfig.toLocalJson());
        }
        DebugLog.logDebug("ClientLogServerConfig: toLocalJson: " + json);
        return json;
    }

    public boolean isLocalSource() {
        return this.source == 0;
    }
}
