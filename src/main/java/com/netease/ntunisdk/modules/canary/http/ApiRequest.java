/*
 * Models the body sent when requesting canary configuration: device and app fields plus a map
 * whose values each carry an SDK version and a function list. toJsonString renders it as a JSON
 * body. toSignParams builds a flat map for signing, in which sdk_set is pre-serialized to a JSON
 * string. Both skip null fields, and only the JSON body ever carries base_version.
 */
package com.netease.ntunisdk.modules.canary.http;

import com.netease.ntunisdk.modules.canary.utils.JsonUtils;
import com.netease.ntunisdk.modules.canary.utils.LogHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 请求对象
 */
public class ApiRequest {

    private String udid;
    private String platform;
    private String app_channel;
    private String packagename;
    private String base_version;
    /**
     * Each key becomes a property name under sdk_set; the map is stored by reference, so later
     * edits by the caller show up in the next serialization.
     */
    private Map<String, SdkConfig> sdk_set;

    public ApiRequest() {}

    /**
     * Stores every argument as given without validation; null fields simply drop out when
     * serializing.
     */
    public ApiRequest(String udid, String platform, String app_channel, String packageName, String baseVersion, Map<String, SdkConfig> sdkSet) {
        this.udid = udid;
        this.platform = platform;
        this.app_channel = app_channel;
        this.packagename = packageName;
        this.base_version = baseVersion;
        this.sdk_set = sdkSet;
    }

    /**
     * 转换为 JSON 字符串
     */
    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            if (udid != null) json.put("udid", udid);
            if (platform != null) json.put("platform", platform);
            if (app_channel != null) json.put("app_channel", app_channel);
            if (packagename != null) json.put("packagename", packagename);
            // Unlike the other fields, an empty base_version is also omitted, so "" and null
            // produce the same body.
            if (base_version != null && !base_version.isEmpty()) json.put("base_version", base_version);
            if (sdk_set != null && !sdk_set.isEmpty()) {
                JSONObject sdkSetJson = new JSONObject();
                for (Map.Entry<String, SdkConfig> entry : sdk_set.entrySet()) {
                    // A null SdkConfig value throws here and, through the catch below, turns the
                    // whole body into {}.
                    sdkSetJson.put(entry.getKey(), entry.getValue().toJson());
                }
                json.put("sdk_set", sdkSetJson);
            }
            return json.toString();
        } catch (Exception e) {
            LogHelper.e("Failed to convert ApiRequest to JSON: " + e.getMessage());
            // Any failure returns the literal {} rather than a partial body.
            return "{}";
        }
    }

    /**
     * 转换为用于签名的参数 Map
     * 注意：sdk_set 需要转换为 JSON 字符串
     */
    public Map<String, Object> toSignParams() {
        // Keys mirror those of toJsonString except base_version, which this map never contains.
        Map<String, Object> params = new HashMap<>();
        if (udid != null) params.put("udid", udid);
        if (platform != null) params.put("platform", platform);
        if (app_channel != null) params.put("app_channel", app_channel);
        if (packagename != null) params.put("packagename", packagename);
        if (sdk_set != null && !sdk_set.isEmpty()) {
            try {
                JSONObject sdkSetJson = new JSONObject();
                for (Map.Entry<String, SdkConfig> entry : sdk_set.entrySet()) {
                    sdkSetJson.put(entry.getKey(), entry.getValue().toJson());
                }
                // Stored as text rather than a JSONObject, so every value in the map is a String;
                // for example {"a":{"sdk_version":"1.0"}} goes in as that text.
                params.put("sdk_set", sdkSetJson.toString());
            } catch (Exception e) {
                // On failure only sdk_set is dropped; the fields already added stay in the
                // returned map.
                LogHelper.e("Failed to convert sdk_set for signing: " + e.getMessage());
            }
        }
        return params;
    }

    // Getter and Setter methods
    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getApp_channel() {
        return app_channel;
    }

    public void setApp_channel(String app_channel) {
        this.app_channel = app_channel;
    }

    public String getPackageName() {
        return packagename;
    }

    public void setPackageName(String packageName) {
        this.packagename = packageName;
    }

    public String getBase_version() {
        return base_version;
    }

    public void setBase_version(String baseVersion) {
        this.base_version = baseVersion;
    }

    public Map<String, SdkConfig> getSdk_set() {
        return sdk_set;
    }

    public void setSdk_set(Map<String, SdkConfig> sdkSet) {
        this.sdk_set = sdkSet;
    }

    /**
     * SDK 配置
     */
    public static class SdkConfig {
        private String sdk_version;
        private List<String> function;

        public SdkConfig() {}

        /**
         * Keeps the list reference as given, so edits to it after construction change later toJson
         * output.
         */
        public SdkConfig(String sdkVersion, List<String> function) {
            this.sdk_version = sdkVersion;
            this.function = function;
        }

        /**
         * Null fields are left out; an empty function list is still written, unlike an empty
         * sdk_set at the request level.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            if (sdk_version != null) json.put("sdk_version", sdk_version);
            if (function != null) json.put("function", JsonUtils.listToJsonArray(function));
            return json;
        }

        public String getSdk_version() {
            return sdk_version;
        }

        public void setSdk_version(String sdkVersion) {
            this.sdk_version = sdkVersion;
        }

        public List<String> getFunction() {
            return function;
        }

        public void setFunction(List<String> function) {
            this.function = function;
        }
    }
}
