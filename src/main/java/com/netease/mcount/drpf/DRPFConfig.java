package com.netease.mcount.drpf;

import com.netease.mcount.DRPFAgent;
import com.netease.mcount.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds upload settings; the defaults below apply when no usable JSON is given.
 */
public class DRPFConfig {
    public boolean enabled = true; // default enabled

    /**
     * The unit is millisecond in the class(fromServerJson and fromLocalJson is handled separately).
     * When sevver returns the value, it is the unit of second. So we should handle it separately.
     * */
    public long uploadInterval = 10000;

    public int uploadBatch = 50;

    public int maxCacheItems = 10000;

    public int maxItemsOneRound = 100;

    /**
     * the unit is second
     * */
    public long expireTime = 7 * 24 * 60 * 60;

    public boolean compress = false;

    /**
     * Reads the form written by toLocalJson, with the interval already in ms; null JSON gives the
     * defaults.
     */
    public static DRPFConfig fromLocalJson(JSONObject json) {
        DRPFConfig ret = new DRPFConfig();
        if (json == null) {
            return ret;
        }

        try {
            ret.enabled = json.getBoolean("enabled");
            ret.uploadInterval = json.getInt("upload_interval");
            ret.uploadBatch = json.getInt("upload_batch");
            ret.maxCacheItems = json.getInt("max_cache_items");
            ret.maxItemsOneRound = json.getInt("max_items_one_round");
            ret.expireTime = json.getLong("expire_time");
            ret.compress = json.getBoolean("compress");
        } catch (JSONException e) {
            // Any missing or mistyped key drops all parsed values back to defaults, not just the
            // bad field.
            ret = new DRPFConfig();
            DebugLog.logException(e);
        }
        DebugLog.logDebug("DRPFConfig: fromLocalJson: " + ret);
        return ret;
    }

    /**
     * assume it is the json format returned by server
     * {"enabled": true, "upload_interval": 10, "upload_batch": 100, "max_cache_items": 20000,"max_items_one_round": 200, "expire_time": 86400, "compress": false}
     *
     * @param json json
     * */
    public static DRPFConfig fromServerJson(JSONObject json) {
        // A null response or any parse failure keeps the config currently held by the agent, not
        // the defaults.
        if (json == null) {
            return DRPFAgent.getInst().getConfig(); // should return old DRPFConfig
        }
        DRPFConfig ret = new DRPFConfig();
        try {
            ret.enabled = json.getBoolean("enabled");
            // The server sends seconds; the 1000L keeps the multiply in long, so 10 becomes 10000
            // ms without int overflow.
            ret.uploadInterval = json.getInt("upload_interval") * 1000L; // turns to ms
            ret.uploadBatch = json.getInt("upload_batch");
            ret.maxCacheItems = json.getInt("max_cache_items");
            ret.maxItemsOneRound = json.getInt("max_items_one_round");
            ret.expireTime = json.getLong("expire_time");
            ret.compress = json.getBoolean("compress");
        } catch (JSONException e) {
            ret = DRPFAgent.getInst().getConfig(); // should return old DRPFConfig
            DebugLog.logException(e);
        }
        DebugLog.logDebug("DRPFConfig: fromServerJson: " + ret);
        return ret;
    }

    /**
     * Pairs with fromLocalJson; the interval is written in ms, so it must not be read back through
     * fromServerJson.
     */
    public JSONObject toLocalJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("enabled", enabled);
            jsonObject.put("upload_interval", uploadInterval); // keep ms, because it is local
            jsonObject.put("upload_batch", uploadBatch);
            jsonObject.put("max_cache_items", maxCacheItems);
            jsonObject.put("max_items_one_round", maxItemsOneRound);
            jsonObject.put("expire_time", expireTime);
            jsonObject.put("compress", compress);
        } catch (JSONException e) {
            DebugLog.logException(e);
        }
        DebugLog.logDebug("DRPFConfig: toLocalJson: " + jsonObject);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "DRPFConfig{" +
                "enabled=" + enabled +
                ", uploadInterval=" + uploadInterval +
                ", uploadBatch=" + uploadBatch +
                ", maxCacheItems=" + maxCacheItems +
                ", maxItemsOneRound=" + maxItemsOneRound +
                ", expireTime=" + expireTime +
                ", compress=" + compress +
                '}';
    }
}
