package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model;

import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.util.JsonUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类型：对象<br/>
 * 描述：性能监控配置<br/>
 * -<br/>
 * 默认值：<br/>
 * {<br/>
 *   "enable": true,<br/>
 *   "whitelistRegs": [],<br/>
 *   "wvInitBegin": { "enable": true },<br/>
 *   "wvInitEnd": { "enable": true },<br/>
 *   "wvPageStarted": { "enable": true },<br/>
 *   "wvPageCommitVisible": { "enable": true },<br/>
 *   "wvPageFinished": { "enable": true },<br/>
 *   "wvDestroy": { "enable": true },<br/>
 *   "wvCpuCompare": { "enable": true },<br/>
 *   "wvMemoryCompare": { "enable": true },<br/>
 *   "wvReceivedError": { "enable": true },<br/>
 *   "wvReceivedSslError": { "enable": true },<br/>
 *   "wvWhiteScreen": { "enable": true },<br/>
 *   "wvN2j": { "enable": true, "reportThresholdMs": 100 },<br/>
 *   "wvJ2n": { "enable": true, "reportThresholdMs": 100 },<br/>
 *   "wvCpuSample": { "enable": true, "initialIntervalMs": 500, "maxIntervalMs": 30000, "maxSampleCount": 0 },<br/>
 *   "wvMemorySample": { "enable": true, "initialIntervalMs": 500, "maxIntervalMs": 30000, "maxSampleCount": 0 }<br/>
 * }<br/>
 */
public class PerformanceMonitorConfig {

    private static final String TAG = PerformanceMonitorConfig.class.getSimpleName();

    private static final boolean DEFAULT_ENABLE = true;
    private static final List<String> DEFAULT_WHITELIST_REGS = Collections.emptyList();

    /**
     * Built with the no-arg constructor, so every field is null and each getter returns its own
     * default.
     */
    private static final PerformanceMonitorConfig DEFAULT = new PerformanceMonitorConfig();

    /**
     * 是否全局启用性能监控
     * <p>子类型：布尔<br/> 描述：是否启用开关（true：启用，false：禁用）<br/> 默认值：true</p>
     * <p>该字段为空则取默认值</p>
     */
    private Boolean enable;

    /**
     * 白名单规则
     * <p>子类型：字符串数组<br/> 描述：只有在 whitelist 内存在匹配的 URL 才生效<br/> 默认值：[]（空列表，无需配置，即默认 URL 都生效）</p>
     * <p>该字段为空则取默认值</p>
     */
    private List<String> whitelistRegs;

    /**
     * 步骤：初始化，开始
     * <p>子类型：对象<br/> 描述：步骤配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private StepConfig wvInitBegin;
    /**
     * 步骤：初始化，结束
     * <p>子类型：对象<br/> 描述：步骤配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private StepConfig wvInitEnd;
    /**
     * 步骤：加载中
     * <p>子类型：对象<br/> 描述：步骤配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private StepConfig wvPageStarted;
    /**
     * 步骤：可见
     * <p>子类型：对象<br/> 描述：步骤配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private StepConfig wvPageCommitVisible;
    /**
     * 步骤：加载完成
     * <p>子类型：对象<br/> 描述：步骤配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private StepConfig wvPageFinished;
    /**
     * 步骤：销毁
     * <p>子类型：对象<br/> 描述：步骤配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private StepConfig wvDestroy;
    /**
     * 步骤：CPU 峰值比较
     * <p>子类型：对象<br/> 描述：步骤配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private StepConfig wvCpuCompare;
    /**
     * 步骤：内存峰值比较
     * <p>子类型：对象<br/> 描述：步骤配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private StepConfig wvMemoryCompare;
    /**
     * 步骤：接收加载错误
     * <p>子类型：对象<br/> 默认值：enable</p>
     * <p>该字段为空则取默认值</p>
     */
    private StepConfig wvReceivedError;
    /**
     * 步骤：接收 SSL 错误
     * <p>子类型：对象<br/> 描述：步骤配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private StepConfig wvReceivedSslError;
    /**
     * 步骤：白屏
     * <p>子类型：对象<br/> 描述：步骤配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private StepConfig wvWhiteScreen;

    /**
     * 步骤：CPU 采样
     * <p>子类型：对象<br/> 描述：采样配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private SampleConfig wvCpuSample;
    /**
     * 步骤：内存采样
     * <p>子类型：对象<br/> 描述：采样配置<br/> 默认值：{ "enable": true }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private SampleConfig wvMemorySample;

    /**
     * 监控：NtgWebView 发起 JSBridge 调用
     * <p>子类型：对象<br/> 描述：JSBridge 调用配置<br/> 默认值：{ "enable": true, "reportThresholdMs": 100 }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private JSBridgeCallConfig  wvN2j;
    /**
     * 监控：游戏 JS 侧发起 JSBridge 调用
     * <p>子类型：对象<br/> 描述：JSBridge 调用配置<br/> 默认值：{ "enable": true, "reportThresholdMs": 100 }（默认启用）</p>
     * <p>该字段为空则取默认值</p>
     */
    private JSBridgeCallConfig wvJ2n;

    public PerformanceMonitorConfig() {}

    /**
     * 获取默认配置
     * @return 默认配置
     */
    public static PerformanceMonitorConfig getDefault() {
        return DEFAULT;
    }

    /**
     * Returns null for a null object, so callers can tell that no config was given, as opposed to
     * a config with every field unset.
     */
    public static PerformanceMonitorConfig fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        // Any key that is missing or not an object leaves its field null, and the matching getter
        // then returns the shared default.
        PerformanceMonitorConfig config = new PerformanceMonitorConfig();
        config.setEnable(JsonUtil.getBoolean(object, "enable"));
        config.setWhitelistRegs(parseWhitelistRegs(JsonUtil.getJSONArray(object, "whitelistRegs")));
        config.setWvInitBegin(StepConfig.fromJson(JsonUtil.getJSONObject(object, "wvInitBegin")));
        config.setWvInitEnd(StepConfig.fromJson(JsonUtil.getJSONObject(object, "wvInitEnd")));
        config.setWvPageStarted(StepConfig.fromJson(JsonUtil.getJSONObject(object, "wvPageStarted")));
        config.setWvPageCommitVisible(StepConfig.fromJson(JsonUtil.getJSONObject(object, "wvPageCommitVisible")));
        config.setWvPageFinished(StepConfig.fromJson(JsonUtil.getJSONObject(object, "wvPageFinished")));
        config.setWvDestroy(StepConfig.fromJson(JsonUtil.getJSONObject(object, "wvDestroy")));
        config.setWvCpuCompare(StepConfig.fromJson(JsonUtil.getJSONObject(object, "wvCpuCompare")));
        config.setWvMemoryCompare(StepConfig.fromJson(JsonUtil.getJSONObject(object, "wvMemoryCompare")));
        config.setWvReceivedError(StepConfig.fromJson(JsonUtil.getJSONObject(object, "wvReceivedError")));
        config.setWvReceivedSslError(StepConfig.fromJson(JsonUtil.getJSONObject(object, "wvReceivedSslError")));
        config.setWvWhiteScreen(StepConfig.fromJson(JsonUtil.getJSONObject(object, "wvWhiteScreen")));
        config.setWvCpuSample(SampleConfig.fromJson(JsonUtil.getJSONObject(object, "wvCpuSample")));
        config.setWvMemorySample(SampleConfig.fromJson(JsonUtil.getJSONObject(object, "wvMemorySample")));
        config.setWvN2j(JSBridgeCallConfig.fromJson(JsonUtil.getJSONObject(object, "wvN2j")));
        config.setWvJ2n(JSBridgeCallConfig.fromJson(JsonUtil.getJSONObject(object, "wvJ2n")));
        return config;
    }

    private static List<String> parseWhitelistRegs(JSONArray jsonArray) {
        // A missing or empty array gives null, so the getter falls back to the empty default list,
        // which allows every URL.
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }

        List<String> whitelistRegs = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            // With a null fallback, optString still turns a number into its text, while a JSON
            // null element maps to null and is dropped.
            String whitelistReg = jsonArray.optString(i, null);
            if(whitelistReg != null) {
                whitelistRegs.add(whitelistReg);
            }
        }
        // If nothing usable remains, null is returned so the field stays unset instead of holding
        // an empty list.
        return whitelistRegs.isEmpty() ? null : whitelistRegs;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.putBoolean(jsonObject, "enable", enable);
        // The whitelist key is written only when the field is set, so an unset list is left out of
        // the output entirely.
        if (whitelistRegs != null) {
            JSONArray jsonArray = new JSONArray();
            for (String whitelistReg : whitelistRegs) {
                jsonArray.put(whitelistReg);
            }
            JsonUtil.putJSONArray(jsonObject, "whitelistRegs", jsonArray);
        }
        // Unset step configs are passed to JsonUtil as null; whether the key is written then
        // depends on JsonUtil.
        JsonUtil.putJSONObject(jsonObject, "wvInitBegin", wvInitBegin == null ? null : wvInitBegin.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvInitEnd", wvInitEnd == null ? null : wvInitEnd.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvPageStarted", wvPageStarted == null ? null : wvPageStarted.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvPageCommitVisible", wvPageCommitVisible == null ? null : wvPageCommitVisible.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvPageFinished", wvPageFinished == null ? null : wvPageFinished.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvDestroy", wvDestroy == null ? null : wvDestroy.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvCpuCompare", wvCpuCompare == null ? null : wvCpuCompare.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvMemoryCompare", wvMemoryCompare == null ? null : wvMemoryCompare.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvReceivedError", wvReceivedError == null ? null : wvReceivedError.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvReceivedSslError", wvReceivedSslError == null ? null : wvReceivedSslError.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvWhiteScreen", wvWhiteScreen == null ? null : wvWhiteScreen.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvCpuSample", wvCpuSample == null ? null : wvCpuSample.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvMemorySample", wvMemorySample == null ? null : wvMemorySample.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvN2j", wvN2j == null ? null : wvN2j.toJson());
        JsonUtil.putJSONObject(jsonObject, "wvJ2n", wvJ2n == null ? null : wvJ2n.toJson());
        return jsonObject;
    }

    public PerformanceMonitorConfig setEnable(Boolean enable) {
        this.enable = enable;
        return this;
    }

    /**
     * The list is kept by reference and not copied, so later changes to the caller's list show
     * through here.
     */
    public PerformanceMonitorConfig setWhitelistRegs(List<String> whitelistRegs) {
        this.whitelistRegs = whitelistRegs;
        return this;
    }

    public PerformanceMonitorConfig setWvInitBegin(StepConfig wvInitBegin) {
        this.wvInitBegin = wvInitBegin;
        return this;
    }

    public PerformanceMonitorConfig setWvInitEnd(StepConfig wvInitEnd) {
        this.wvInitEnd = wvInitEnd;
        return this;
    }

    public PerformanceMonitorConfig setWvPageStarted(StepConfig wvPageStarted) {
        this.wvPageStarted = wvPageStarted;
        return this;
    }

    public PerformanceMonitorConfig setWvPageCommitVisible(StepConfig wvPageCommitVisible) {
        this.wvPageCommitVisible = wvPageCommitVisible;
        return this;
    }

    public PerformanceMonitorConfig setWvPageFinished(StepConfig wvPageFinished) {
        this.wvPageFinished = wvPageFinished;
        return this;
    }

    public PerformanceMonitorConfig setWvDestroy(StepConfig wvDestroy) {
        this.wvDestroy = wvDestroy;
        return this;
    }

    public PerformanceMonitorConfig setWvCpuCompare(StepConfig wvCpuCompare) {
        this.wvCpuCompare = wvCpuCompare;
        return this;
    }

    public PerformanceMonitorConfig setWvMemoryCompare(StepConfig wvMemoryCompare) {
        this.wvMemoryCompare = wvMemoryCompare;
        return this;
    }

    public PerformanceMonitorConfig setWvReceivedError(StepConfig wvReceivedError) {
        this.wvReceivedError = wvReceivedError;
        return this;
    }

    public PerformanceMonitorConfig setWvReceivedSslError(StepConfig wvReceivedSslError) {
        this.wvReceivedSslError = wvReceivedSslError;
        return this;
    }

    public PerformanceMonitorConfig setWvWhiteScreen(StepConfig wvWhiteScreen) {
        this.wvWhiteScreen = wvWhiteScreen;
        return this;
    }

    public PerformanceMonitorConfig setWvCpuSample(SampleConfig wvCpuSample) {
        this.wvCpuSample = wvCpuSample;
        return this;
    }

    public PerformanceMonitorConfig setWvMemorySample(SampleConfig wvMemorySample) {
        this.wvMemorySample = wvMemorySample;
        return this;
    }

    public PerformanceMonitorConfig setWvN2j(JSBridgeCallConfig wvN2j) {
        this.wvN2j = wvN2j;
        return this;
    }

    public PerformanceMonitorConfig setWvJ2n(JSBridgeCallConfig wvJ2n) {
        this.wvJ2n = wvJ2n;
        return this;
    }

    /**
     * 获取 enable 字段的值
     * @return enable 的值，若无值则取默认值
     */
    public boolean isEnable() {
        return enable != null ? enable : DEFAULT_ENABLE;
    }

    /**
     * 获取 whitelistRegs 字段的值
     * @return whitelistRegs 的值，若无值则取默认值
     */
    public List<String> getWhitelistRegs() {
        // The default is an immutable empty list; callers must not try to add to what this getter
        // returns.
        return whitelistRegs != null ? whitelistRegs : DEFAULT_WHITELIST_REGS;
    }

    /**
     * 获取 wvInitBegin 字段的值
     * @return wvInitBegin 的值，若无值则取默认值
     */
    public StepConfig getWvInitBegin() {
        // The shared default is immutable, so handing the same instance to every caller is fine.
        return wvInitBegin != null ? wvInitBegin : StepConfig.getDefault();
    }

    /**
     * 获取 wvInitEnd 字段的值
     * @return wvInitEnd 的值，若无值则取默认值
     */
    public StepConfig getWvInitEnd() {
        return wvInitEnd != null ? wvInitEnd : StepConfig.getDefault();
    }

    /**
     * 获取 wvPageStarted 字段的值
     * @return wvPageStarted 的值，若无值则取默认值
     */
    public StepConfig getWvPageStarted() {
        return wvPageStarted != null ? wvPageStarted : StepConfig.getDefault();
    }

    /**
     * 获取 wvPageCommitVisible 字段的值
     * @return wvPageCommitVisible 的值，若无值则取默认值
     */
    public StepConfig getWvPageCommitVisible() {
        return wvPageCommitVisible != null ? wvPageCommitVisible : StepConfig.getDefault();
    }

    /**
     * 获取 wvPageFinished 字段的值
     * @return wvPageFinished 的值，若无值则取默认值
     */
    public StepConfig getWvPageFinished() {
        return wvPageFinished != null ? wvPageFinished : StepConfig.getDefault();
    }

    /**
     * 获取 wvDestroy 字段的值
     * @return wvDestroy 的值，若无值则取默认值
     */
    public StepConfig getWvDestroy() {
        return wvDestroy != null ? wvDestroy : StepConfig.getDefault();
    }

    /**
     * 获取 wvCpuCompare 字段的值
     * @return wvCpuCompare 的值，若无值则取默认值
     */
    public StepConfig getWvCpuCompare() {
        return wvCpuCompare != null ? wvCpuCompare : StepConfig.getDefault();
    }

    /**
     * 获取 wvMemoryCompare 字段的值
     * @return wvMemoryCompare 的值，若无值则取默认值
     */
    public StepConfig getWvMemoryCompare() {
        return wvMemoryCompare != null ? wvMemoryCompare : StepConfig.getDefault();
    }

    /**
     * 获取 wvReceivedError 字段的值
     * @return wvReceivedError 的值，若无值则取默认值
     */
    public StepConfig getWvReceivedError() {
        return wvReceivedError != null ? wvReceivedError : StepConfig.getDefault();
    }

    /**
     * 获取 wvReceivedSslError 字段的值
     * @return wvReceivedSslError 的值，若无值则取默认值
     */
    public StepConfig getWvReceivedSslError() {
        return wvReceivedSslError != null ? wvReceivedSslError : StepConfig.getDefault();
    }

    /**
     * 获取 wvWhiteScreen 字段的值
     * @return wvWhiteScreen 的值，若无值则取默认值
     */
    public StepConfig getWvWhiteScreen() {
        return wvWhiteScreen != null ? wvWhiteScreen : StepConfig.getDefault();
    }

    /**
     * 获取 wvCpuSample 字段的值
     * @return wvCpuSample 的值，若无值则取默认值
     */
    public SampleConfig getWvCpuSample() {
        return wvCpuSample != null ? wvCpuSample : SampleConfig.getDefault();
    }

    /**
     * 获取 wvMemorySample 字段的值
     * @return wvMemorySample 的值，若无值则取默认值
     */
    public SampleConfig getWvMemorySample() {
        return wvMemorySample != null ? wvMemorySample : SampleConfig.getDefault();
    }

    /**
     * 获取 wvN2j 字段的值
     * @return wvN2j 的值，若无值则取默认值
     */
    public JSBridgeCallConfig getWvN2j() {
        return wvN2j != null ? wvN2j : JSBridgeCallConfig.getDefault();
    }

    /**
     * 获取 wvJ2n 字段的值
     * @return wvJ2n 的值，若无值则取默认值
     */
    public JSBridgeCallConfig getWvJ2n() {
        return wvJ2n != null ? wvJ2n : JSBridgeCallConfig.getDefault();
    }

    /**
     * With no whitelist entries every URL matches, including a null or empty one; otherwise an
     * empty URL never matches.
     */
    public boolean isUrlMatchWhitelist(String url) {
        List<String> whitelistRegs = getWhitelistRegs();
        if (whitelistRegs.isEmpty()) {
            return true;
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        for (String whitelistReg : whitelistRegs) {
            // Empty entries are skipped, so a list holding only empty strings matches no URL at
            // all.
            if (TextUtils.isEmpty(whitelistReg)) {
                continue;
            }
            // The pattern is compiled again on every call; a bad regex is logged and skipped, and
            // the loop goes on to the next entry.
            try {
                // Uses find, so a pattern only has to match part of the URL; anchor it with ^ and
                // $ to require a whole-URL match.
                if (Pattern.compile(whitelistReg).matcher(url).find()) {
                    return true;
                }
            } catch (Exception e) {
                NgWebviewLog.w(TAG, "Invalid whitelist regex: " + whitelistReg);
            }
        }
        return false;
    }

}
