/*
 * Holds the fallback on/off switch plus the retry and timeout settings, built either from the
 * shared default or from a JSON object. Only the enable flag crosses JSON in either direction.
 * fromJson reads the "enable" key and toJson writes only that key. An object from fromJson
 * therefore keeps the field defaults of 2 retries, 15000 ms connect and 30000 ms read unless a
 * setter changes them.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime;

import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.util.JsonUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Fallback 降级配置
 * <p>
 * 当前仅用于控制 fallback 功能开关，API 使用默认值
 *
 */
public class FallbackConfig implements Serializable {

    private static final String TAG = "FallbackConfig";

    /**
     * 默认配置（fallback 关闭）
     */
    private static final FallbackConfig DEFAULT = new FallbackConfig();

    /**
     * 是否启用降级功能
     */
    private boolean isEnable = false;

    /**
     * 最大重试次数
     */
    private int retryCount = 2;

    /**
     * 连接超时时间（毫秒）
     */
    private long connectTimeoutMillis = 15000;

    /**
     * 读取超时时间（毫秒）
     */
    private long readTimeoutMillis = 30000;

    /**
     * 获取默认配置（fallback 关闭）
     */
    public static FallbackConfig getDefault() {
        // getDefault returns this one shared instance rather than a copy, so a setter called on
        // the result changes the default seen by every later caller.
        return DEFAULT;
    }

    /**
     * 从 JSON 解析配置
     *
     * @param json JSON 配置
     * @return 配置对象，json 为 null 时返回 null
     */
    public static FallbackConfig fromJson(JSONObject json) {
        // A null JSON yields null rather than the default, so callers must pick their own value
        // for that case.
        if (json == null) {
            return null;
        }

        FallbackConfig config = new FallbackConfig();
        // The flag changes only when JsonUtil returns a non-null Boolean; otherwise the new object
        // stays disabled. For example, {} gives isEnable=false with all other fields at their
        // defaults.
        Boolean enable = JsonUtil.getBoolean(json, "enable");
        if (enable != null) {
            config.isEnable = enable;
        }

        return config;
    }

    /**
     * 转换为 JSON
     *
     * @return JSON 对象
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A put failure is logged and the possibly empty object is still returned, never null.
        try {
            json.put("enable", isEnable);
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "[FallbackConfig] toJson failed: " + e.getMessage());
        }
        return json;
    }

    // ==================== Getters & Setters ====================

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public void setConnectTimeoutMillis(long connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    public long getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    public void setReadTimeoutMillis(long readTimeoutMillis) {
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public String toString() {
        return "FallbackConfig{" +
                "isEnable=" + isEnable +
                ", retryCount=" + retryCount +
                ", connectTimeoutMillis=" + connectTimeoutMillis +
                ", readTimeoutMillis=" + readTimeoutMillis +
                '}';
    }
}
