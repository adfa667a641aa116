package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model;

import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.util.JsonUtil;

import org.json.JSONObject;

/**
 * 父类型：PerformanceMonitorConfig<br/>
 * 类型：对象<br/>
 * 描述：步骤配置<br/>
 * -<br/>
 * 默认值：<br/>
 * {<br/>
 *   "enable": true<br/>
 * }<br/>
 */
public class StepConfig {

    private static final boolean DEFAULT_ENABLE = true;

    /**
     * Shared instance returned for every unset step; it is immutable because its field is final.
     */
    private static final StepConfig DEFAULT = new StepConfig(DEFAULT_ENABLE);

    /**
     * 是否启用该步骤
     * <p>子类型：布尔<br/> 描述：是否启用开关（true：启用，false：禁用）<br/> 默认值：true</p>
     * <p>该字段为空则取默认值</p>
     */
    private final Boolean enable;

    public StepConfig(Boolean enable) {
        this.enable = enable;
    }

    /**
     * 获取默认配置
     * @return 默认配置
     */
    public static StepConfig getDefault() {
        return DEFAULT;
    }

    /**
     * 从 JSONObject 构造配置对象
     * @param object JSONObject 对象
     * @return 配置对象
     */
    public static StepConfig fromJson(JSONObject object) {
        // Returns null rather than the default so the parent can tell an absent key apart from an
        // empty object.
        if (object == null) {
            return null;
        }
        // An object without an enable key yields a config that still reads as enabled.
        Boolean enable = JsonUtil.getBoolean(object, "enable");
        return new StepConfig(enable);
    }

    /**
     * 将配置对象转换为 JSONObject
     * @return JSONObject 对象
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        JsonUtil.putBoolean(object, "enable", enable);
        return object;
    }

    /**
     * 获取 enable 字段的值
     * @return enable 的值，若无值则取默认值
     */
    public boolean isEnable() {
        // An unset enable reads as true, so a step stays on unless it is set to false explicitly.
        return enable != null ? enable : DEFAULT_ENABLE;
    }

}
