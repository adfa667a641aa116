/*
 * Holds a parsed remote WebView config and converts it to and from a JSONObject. The config has
 * four nullable switches and three nullable module sub-configs, and all fields are final, so an
 * instance does not change after construction. fromJson reads every field through JsonUtil, and
 * toJson writes back only the non-null fields, so a key missing from the input stays missing after
 * a round trip. The sub-config getters replace null with each module's own default. The shared
 * DEFAULT instance has every field null, so its getters return those module defaults.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime.FallbackConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.util.JsonUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceConfig;

import org.json.JSONObject;

/**
 * WebView 远程配置根类
 * <p>
 * 对应后端返回的完整配置结构。
 * 包含远程配置开关及各模块的子配置。
 * </p>
 * 
 * <p><b>JSON 格式:</b></p>
 * <pre>
 * {
 *   "enableRemoteConfig": true,
 *   "enableWebViewNetworkEvent": true,
 *   "enableWebViewPerformance": true,
 *   "enableWebViewMemory": true,
 *   "fallback": { ... },
 *   "performanceMonitor": { ... },
 *   "offlineResource": { ... }
 * }
 * </pre>
 * 
 * @see FallbackConfig 兜底模块配置
 * @see PerformanceMonitorConfig 性能监控模块配置
 * @see OfflineResourceConfig 离线资源模块配置
 */
public class WebViewRemoteConfig {

    /**
     * Used only as the tag for the error logged by toJson.
     */
    private static final String TAG = "WebViewRemoteConfig";
    /**
     * The switches are boxed Boolean so that null ("not specified") stays distinct from false;
     * fromJson leaves a switch null when its key is absent or holds JSON null.
     */
    private final Boolean mEnableRemoteConfig;
    private final Boolean mEnableWebViewNetworkEvent;
    private final Boolean mEnableWebViewPerformance;
    private final Boolean mEnableWebViewMemory;
    /** 兜底策略配置 */
    private final FallbackConfig mFallbackConfig;

    /** 性能监控模块配置 */
    private final PerformanceMonitorConfig performanceMonitor;

    /** 离线资源模块配置 */
    private final OfflineResourceConfig offlineResource;

    /**
     * 默认配置单例
     * <p>
     * 所有字段均未指定，子配置通过对应 getter 返回各自的默认配置。
     * </p>
     */

    private static final WebViewRemoteConfig DEFAULT = new WebViewRemoteConfig(
            null,  // enableRemoteConfig: 未指定
            null, // enableWebViewNetworkEvent: 未指定
            null, // enableWebViewPerformance
            null, // enableWebViewMemory
            null, // mFallbackConfig: 使用 FallbackConfig.getDefault()
            null,    // performanceMonitor: 使用 PerformanceMonitorConfig.getDefault()
            null     // offlineResource: 使用 OfflineResourceConfig.getDefault()
    );

    /**
     * 构造函数
     * 
     * @param mEnableRemoteConfig 是否启用远程配置
     * @param mEnableWebViewNetworkEvent 是否启用 WebView 网络事件
     * @param mEnableWebViewPerformance 是否启用性能监控
     * @param mEnableWebViewMemory 是否启用内存监控
     * @param fallbackConfig 兜底策略配置
     * @param performanceMonitor 性能监控模块配置
     * @param offlineResource 离线资源模块配置
     */

    public WebViewRemoteConfig(@Nullable Boolean mEnableRemoteConfig,
                               @Nullable Boolean mEnableWebViewNetworkEvent,
                               @Nullable Boolean mEnableWebViewPerformance,
                               @Nullable Boolean mEnableWebViewMemory,
                               @Nullable FallbackConfig fallbackConfig,
                               @Nullable PerformanceMonitorConfig performanceMonitor,
                               @Nullable OfflineResourceConfig offlineResource) {
        // Every argument may be null, which means "unset"; the references are stored as given.
        this.mEnableRemoteConfig = mEnableRemoteConfig;
        this.mEnableWebViewNetworkEvent = mEnableWebViewNetworkEvent;
        this.mEnableWebViewPerformance = mEnableWebViewPerformance;
        this.mEnableWebViewMemory = mEnableWebViewMemory;
        this.mFallbackConfig = fallbackConfig;
        this.performanceMonitor = performanceMonitor;
        this.offlineResource = offlineResource;
    }

    /**
     * Returns the same instance on every call; because its sub-configs are null,
     * getFallbackConfig, getPerformanceMonitor and getOfflineResource on it return the module
     * defaults.
     */
    public static WebViewRemoteConfig getDefault(){
        return DEFAULT;
    }

    /**
     * 获取兜底配置，null 时返回默认配置
     * 
     * @return 兜底配置（绝不会为 null）
     */

    @NonNull
    public FallbackConfig getFallbackConfig() {
        // Callers never need a null check here, but toJson writes the raw field rather than this
        // getter, so a defaulted fallback produces no "fallback" key.
        return mFallbackConfig != null ? mFallbackConfig : FallbackConfig.getDefault();
    }


    /**
     * 从 JSON 对象解析远程配置
     * <p>
     * 使用 JsonUtil 安全提取各字段，缺失字段为 null。
     * </p>
     * 
     * @param json 远程配置 JSON 对象
     * @return 远程配置实例，json 为 null 时返回 null
     */

    @Nullable
    public static WebViewRemoteConfig fromJson(@Nullable JSONObject json) {
        // A null input gives null rather than DEFAULT, so the caller chooses the fallback.
        if (json == null) {
            return null;
        }

        // JsonUtil.getBoolean returns null only for an absent or JSON-null key; otherwise it uses
        // optBoolean. For example, {"enableRemoteConfig":false} gives FALSE, {} gives null, and a
        // value such as 1 gives FALSE rather than null.
        Boolean enableRemoteConfig = JsonUtil.getBoolean(json, "enableRemoteConfig");
        Boolean enableWebViewNetworkEvent = JsonUtil.getBoolean(json, "enableWebViewNetworkEvent");
        Boolean enableWebViewPerformance = JsonUtil.getBoolean(json, "enableWebViewPerformance");
        Boolean enableWebViewMemory = JsonUtil.getBoolean(json, "enableWebViewMemory");
        // 解析兜底配置
        FallbackConfig fallbackConfig = FallbackConfig.fromJson(
                JsonUtil.getJSONObject(json, "fallback")
        );
        
        // 解析性能监控模块配置
        PerformanceMonitorConfig performanceMonitor = null;
        // getJSONObject also returns null when the value is not an object (for example,
        // "performanceMonitor":"x"). The field then stays null and getPerformanceMonitor supplies
        // the default. The fallback lookup above, by contrast, passes its result to
        // FallbackConfig.fromJson even when it is null.
        JSONObject performanceJson = JsonUtil.getJSONObject(json, "performanceMonitor");
        if (performanceJson != null) {
            performanceMonitor = PerformanceMonitorConfig.fromJson(performanceJson);
        }

        // 解析离线资源模块配置
        OfflineResourceConfig offlineResource = null;
        // Follows the same rule as performanceMonitor: the module parser runs only when an object
        // is present.
        JSONObject offlineJson = JsonUtil.getJSONObject(json, "offlineResource");
        if (offlineJson != null) {
            offlineResource = OfflineResourceConfig.fromJson(offlineJson);
        }

        // The result keeps each null as given, so an absent section still means "use the module
        // default" when read through the getters.
        return new WebViewRemoteConfig(
                enableRemoteConfig,
                enableWebViewNetworkEvent,
                enableWebViewPerformance,
                enableWebViewMemory,
                fallbackConfig,
                performanceMonitor,
                offlineResource
        );
    }


    /**
     * 转换为 JSONObject
     * 
     * @return 配置的 JSON 对象
     */

    @NonNull
    public JSONObject toJson() {
        // Keys whose field is null are never written, which mirrors how fromJson reads a missing
        // key as null.
        JSONObject json = new JSONObject();
        // Any exception here, including one from a sub-config's toJson, is caught and logged, and
        // the partly filled object is still returned with the keys written before the failure.
        try {
            // 添加基础配置
            if (mEnableRemoteConfig != null) {
                json.put("enableRemoteConfig", mEnableRemoteConfig);
            }
            if (mEnableWebViewNetworkEvent != null) {
                json.put("enableWebViewNetworkEvent", mEnableWebViewNetworkEvent);
            }
            if (mEnableWebViewPerformance != null) {
                json.put("enableWebViewPerformance", mEnableWebViewPerformance);
            }
            if (mEnableWebViewMemory != null) {
                json.put("enableWebViewMemory", mEnableWebViewMemory);
            }
            // Writing the field rather than getFallbackConfig() keeps "unset" distinct from
            // "explicitly default" when the output is parsed again.
            if (mFallbackConfig != null) {
                json.put("fallback", mFallbackConfig.toJson());
            }
            // 添加性能监控模块配置
            if (performanceMonitor != null) {
                json.put("performanceMonitor", performanceMonitor.toJson());
            }

            // 添加离线资源模块配置
            if (offlineResource != null) {
                json.put("offlineResource", offlineResource.toJson());
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "[RemoteConfig] toJson failed", e);
        }
        // Never null, even after a failure inside the try block.
        return json;
    }

    /**
     * 获取性能监控配置，null 时返回默认配置
     * 
     * @return 性能监控配置（绝不会为 null）
     */
    @NonNull
    public PerformanceMonitorConfig getPerformanceMonitor() {
        // If this module is absent, FallbackConfig and OfflineResourceConfig default the same way
        // in their own getters.
        return performanceMonitor != null ? performanceMonitor : PerformanceMonitorConfig.getDefault();
    }

    /**
     * 获取离线资源配置，null 时返回默认配置
     * 
     * @return 离线资源配置（绝不会为 null）
     */
    @NonNull
    public OfflineResourceConfig getOfflineResource() {
        return offlineResource != null ? offlineResource : OfflineResourceConfig.getDefault();
    }

    @NonNull
    @Override
    public String toString() {
        // Only the four switches and the fallback config appear here, and unset values print as
        // "null".
        return "WebViewRemoteConfig{" +
                "enableRemoteConfig=" + mEnableRemoteConfig +
                ", enableWebViewNetworkEvent=" + mEnableWebViewNetworkEvent +
                ", enableWebViewPerformance=" + mEnableWebViewPerformance +
                ", enableWebViewMemory=" + mEnableWebViewMemory +
                ", fallbackConfig=" + mFallbackConfig +
                '}';
    }
}
