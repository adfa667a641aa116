package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model;

import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.util.JsonUtil;

import org.json.JSONObject;

/**
 * 父类型：PerformanceMonitorConfig<br/>
 * 类型：对象<br/>
 * 描述：JSBridge 调用配置<br/>
 * -<br/>
 * 默认值：<br/>
 * {<br/>
 *   "enable": true,<br/>
 *   "reportThresholdMs": 100<br/>
 * }<br/>
 */
public class JSBridgeCallConfig {

    private static final boolean DEFAULT_ENABLE = true;
    private static final long DEFAULT_REPORT_THRESHOLD_MS = 100;

    /**
     * One shared instance is returned by getDefault; it is immutable because its fields are final.
     */
    private static final JSBridgeCallConfig DEFAULT = new JSBridgeCallConfig(DEFAULT_ENABLE, DEFAULT_REPORT_THRESHOLD_MS);

    /**
     * 是否启用 JSBridge 调用监控
     * <p>子类型：布尔<br/> 描述：是否启用开关（true：启用，false：禁用）<br/> 默认值：true</p>
     * <p>该字段为空则取默认值</p>
     */
    private final Boolean enable;

    /**
     * 上报耗时阈值
     * <p>子类型：长整型<br/> 描述：调用耗时需要超过该阈值，才进行上报（单位：毫秒）<br/> 默认值：100</p>
     * <p>该字段为空则取默认值</p>
     */
    private final Long reportThresholdMs;

    public JSBridgeCallConfig(Boolean enable, Long reportThresholdMs) {
        this.enable = enable;
        this.reportThresholdMs = reportThresholdMs;
    }

    /**
     * 获取默认配置
     * @return 默认配置
     */
    public static JSBridgeCallConfig getDefault() {
        return DEFAULT;
    }

    /**
     * 从 JSONObject 构造配置对象
     * @param object JSONObject 对象
     * @return 配置对象
     */
    public static JSBridgeCallConfig fromJson(JSONObject object) {
        // Returns null rather than a default so the parent keeps the field unset and its getter
        // supplies the shared default.
        if (object == null) {
            return null;
        }
        Boolean enable = JsonUtil.getBoolean(object, "enable");
        Long reportThresholdMs = JsonUtil.getLong(object, "reportThresholdMs");
        // Fields are stored as parsed, possibly null or negative; the getters apply defaults and
        // range checks on read.
        return new JSBridgeCallConfig(enable, reportThresholdMs);
    }

    /**
     * 将配置对象转换为 JSONObject
     * @return JSONObject 对象
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        // Null fields go to JsonUtil as they are, so what toJson writes for an unset field depends
        // on JsonUtil.
        JsonUtil.putBoolean(object, "enable", enable);
        JsonUtil.putLong(object, "reportThresholdMs", reportThresholdMs);
        return object;
    }

    /**
     * 获取 enable 字段的值
     * @return enable 的值，若无值则取默认值
     */
    public boolean isEnable() {
        // A missing enable value reads as true, so an absent key never turns monitoring off.
        return enable != null ? enable : DEFAULT_ENABLE;
    }

    /**
     * 获取 reportThresholdMs 字段的值
     * @return reportThresholdMs 的值，若无值则取默认值
     */
    public long getReportThresholdMs() {
        // A null or negative stored value falls back to 100; zero is kept, so a threshold of 0
        // reports every call.
        return (reportThresholdMs != null && reportThresholdMs >= 0) ? reportThresholdMs : DEFAULT_REPORT_THRESHOLD_MS;
    }

}
