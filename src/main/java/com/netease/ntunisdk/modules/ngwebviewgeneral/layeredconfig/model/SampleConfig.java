package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model;

import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.util.JsonUtil;

import org.json.JSONObject;

/**
 * 父类型：PerformanceMonitorConfig<br/>
 * 类型：对象<br/>
 * 描述：采样配置<br/>
 * -<br/>
 * 默认值：<br/>
 * {<br/>
 *   "enable": true,<br/>
 *   "initialIntervalMs": 500,<br/>
 *   "maxIntervalMs": 30000,<br/>
 *   "maxSampleCount": 0<br/>
 * }<br/>
 */
public class SampleConfig {

    private static final boolean DEFAULT_ENABLE = true;
    private static final long DEFAULT_INITIAL_INTERVAL_MS = 500;
    private static final long DEFAULT_MAX_INTERVAL_MS = 30_000;
    private static final int DEFAULT_MAX_SAMPLE_COUNT = 0;

    /**
     * One shared immutable default instance is used for every unset sample config.
     */
    private static final SampleConfig DEFAULT = new SampleConfig(DEFAULT_ENABLE, DEFAULT_INITIAL_INTERVAL_MS, DEFAULT_MAX_INTERVAL_MS, DEFAULT_MAX_SAMPLE_COUNT);

    /**
     * 是否启用采样
     * <p>子类型：布尔<br/> 描述：是否启用开关（true：启用，false：禁用）<br/> 默认值：true</p>
     * <p>该字段为空则取默认值</p>
     */
    private final Boolean enable;

    /**
     * 初始采样间隔
     * <p>子类型：长整型<br/> 描述：每次采样后的初始时间间隔（单位：毫秒）<br/> 默认值：500</p>
     * <p>该字段为空则取默认值</p>
     */
    private final Long initialIntervalMs;
    /**
     * 最大采样间隔
     * <p>子类型：长整型<br/> 描述：每次采样后的最大时间间隔（单位：毫秒），实际采样间隔最大不会超过该最大间隔<br/> 默认值：30000</p>
     * <p>该字段为空则取默认值</p>
     */
    private final Long maxIntervalMs;
    /**
     * 最大采样数量
     * <p>子类型：整型<br/> 描述：操作的最大采样数量<br/> 默认值：0（无限制）</p>
     * <p>该字段为空则取默认值</p>
     */
    private final Integer maxSampleCount;

    public SampleConfig(Boolean enable, Long initialIntervalMs, Long maxIntervalMs, Integer maxSampleCount) {
        this.enable = enable;
        this.initialIntervalMs = initialIntervalMs;
        this.maxIntervalMs = maxIntervalMs;
        this.maxSampleCount = maxSampleCount;
    }

    /**
     * 获取默认配置
     * @return 默认配置
     */
    public static SampleConfig getDefault() {
        return DEFAULT;
    }

    /**
     * 从 JSONObject 构造配置对象
     * @param object JSONObject 对象
     * @return 配置对象
     */
    public static SampleConfig fromJson(JSONObject object) {
        // A null object gives null, so the parent keeps the field unset and falls back to the
        // shared default.
        if (object == null) {
            return null;
        }
        // Each field is stored as parsed; the getters apply the range checks when it is read.
        Boolean enable = JsonUtil.getBoolean(object, "enable");
        Long initialIntervalMs = JsonUtil.getLong(object, "initialIntervalMs");
        Long maxIntervalMs = JsonUtil.getLong(object, "maxIntervalMs");
        Integer maxSampleCount = JsonUtil.getInt(object, "maxSampleCount");
        return new SampleConfig(enable, initialIntervalMs, maxIntervalMs, maxSampleCount);
    }

    /**
     * 将配置对象转换为 JSONObject
     * @return JSONObject 对象
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        JsonUtil.putBoolean(object, "enable", enable);
        JsonUtil.putLong(object, "initialIntervalMs", initialIntervalMs);
        JsonUtil.putLong(object, "maxIntervalMs", maxIntervalMs);
        JsonUtil.putInt(object, "maxSampleCount", maxSampleCount);
        return object;
    }

    /**
     * 获取 enable 字段的值
     * @return enable 的值，若无值则取默认值
     */
    public boolean isEnable() {
        return enable != null ? enable : DEFAULT_ENABLE;
    }

    /**
     * 获取 initialIntervalMs 字段的值
     * @return initialIntervalMs 的值，若无值则取默认值
     */
    public long getInitialIntervalMs() {
        // Values of zero or less fall back to 500 ms, so the interval is always positive.
        return (initialIntervalMs != null && initialIntervalMs > 0) ? initialIntervalMs : DEFAULT_INITIAL_INTERVAL_MS;
    }

    /**
     * 获取 maxIntervalMs 字段的值
     * @return maxIntervalMs 的值，若无值则取默认值
     */
    public long getMaxIntervalMs() {
        // Checked against the interval already corrected by getInitialIntervalMs: with initial
        // 1000 and max 800, this returns 30000, not 800.
        long initialIntervalMs = getInitialIntervalMs();
        // The 30000 fallback is not compared with the initial interval, so an initial value above
        // 30000 with a bad max still yields max < initial.
        return (maxIntervalMs != null && maxIntervalMs >= initialIntervalMs) ? maxIntervalMs : DEFAULT_MAX_INTERVAL_MS;
    }

    /**
     * 获取 maxSampleCount 字段的值
     * @return maxSampleCount 的值，若无值则取默认值
     */
    public int getMaxSampleCount() {
        // A negative count falls back to 0, and 0 means no limit on the number of samples.
        return (maxSampleCount != null && maxSampleCount >= 0) ? maxSampleCount : DEFAULT_MAX_SAMPLE_COUNT;
    }

}
