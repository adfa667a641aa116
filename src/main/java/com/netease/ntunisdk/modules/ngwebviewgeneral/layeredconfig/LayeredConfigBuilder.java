/*
 * Builds two JSON views of three feature sections: performanceMonitor, offlineResource and
 * fallback. buildLocalConfig filters a local default config down to those sections.
 * buildCanaryConfig reads each section's local enable flag, asks the Canary SDK whether that
 * feature is on in that context, and serializes the per-feature answers into one string.
 * buildFeatureCanary runs the per-feature query and returns an object whose "enable" key reflects
 * Canary's decision rather than the local flag. Both public methods return null instead of
 * throwing when something fails.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig;

import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分层配置 JSON 构建器
 * <p>
 * 统一处理本地默认配置的构建，供 NgWebView 开启场景和 UniSDK 模块场景使用
 *
 */
public final class LayeredConfigBuilder {

    private static final String TAG = "UniSDK LayeredConfigBuilder";

    /**
     * Every Canary query here uses this channel. The FEATURE_ constants are Canary feature names,
     * while the KEY_ constants are the JSON keys used in both the input and the output.
     */
    private static final String CANARY_CHANNEL = "ngwebview";
    private static final String FEATURE_PERF_MONITOR = "perf_monitor";

    private static final String FEATURE_OFFLINE_RESOURCE = "offline_resource";

    private static final String FEATURE_FALLBACK = "fallback";

    private static final String KEY_PERFORMANCE_MONITOR = "performanceMonitor";
    private static final String KEY_OFFLINE_RESOURCE = "offlineResource";
    private static final String KEY_FALLBACK = "fallback";

    private LayeredConfigBuilder() {
    }

    /**
     * 构建完整的本地配置
     *
     * @param localDefaultConfig 本地默认配置（可包含 performanceMonitor、offlineResource、fallback 字段）
     * @return 构建好的配置 JSON，如果没有可用配置则返回 null
     */
    public static JSONObject buildLocalConfig(JSONObject localDefaultConfig) {
        // Null input returns null before any work is done.
        if (localDefaultConfig == null) {
            return null;
        }

        // Only the three known sections are copied. For example,
        // {performanceMonitor:{enable:true}, extra:1} yields {performanceMonitor:{enable:true}},
        // and unrelated keys never pass through.
        JSONObject layeredConfig = new JSONObject();
        boolean hasConfig = false;

        try {
            // 添加 performanceMonitor 配置
            JSONObject perfConfig = localDefaultConfig.optJSONObject(KEY_PERFORMANCE_MONITOR);
            if (perfConfig != null) {
                layeredConfig.put(KEY_PERFORMANCE_MONITOR, perfConfig);
                hasConfig = true;
            }

            // 添加 offlineResource 配置
            JSONObject offlineResourceConfig = localDefaultConfig.optJSONObject(KEY_OFFLINE_RESOURCE);
            if (offlineResourceConfig != null) {
                layeredConfig.put(KEY_OFFLINE_RESOURCE, offlineResourceConfig);
                hasConfig = true;
            }

            // 添加 fallback 配置
            JSONObject fallbackConfig = localDefaultConfig.optJSONObject(KEY_FALLBACK);
            if (fallbackConfig != null) {
                layeredConfig.put(KEY_FALLBACK, fallbackConfig);
                hasConfig = true;
            }

        } catch (JSONException e) {
            NgWebviewLog.e(TAG, "buildLocalConfig JSONException: " + e.getMessage());
            return null;
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "buildLocalConfig failed: " + e.getMessage());
            return null;
        }

        // An input with none of these sections yields null, not an empty object.
        return hasConfig ? layeredConfig : null;
    }

    /**
     * 将 UniSDK 层的分层配置转换为 Canary SDK 层的配置格式
     * <p>
     * UniSDK 层格式: {performanceMonitor: {enable:...}, offlineResource: {enable:...}, fallback: {enable:...}}
     * Canary 层格式: {performanceMonitor: {enable: true|false, ...}, offlineResource: {enable: true|false, ...}, fallback: {enable: true|false, ...}}
     *
     * @param localConfig UniSDK 层的配置
     * @return Canary SDK 层格式的配置
     */
    public static String buildCanaryConfig(JSONObject localConfig) {
        // localConfig may be null, in which case every feature is queried with a local enable of
        // false.
        NgWebviewLog.d(TAG, "buildCanaryConfig start:" + localConfig);
        try {
            JSONObject result = new JSONObject();

            // 处理 performanceMonitor 配置
            boolean perfEnable = false;
            if (localConfig != null) {
                JSONObject perfConfig = localConfig.optJSONObject(KEY_PERFORMANCE_MONITOR);
                if (perfConfig != null) {
                    // The local flag defaults to false when the section or its enable key is
                    // missing. It only becomes the Canary query context, not the output value.
                    perfEnable = perfConfig.optBoolean("enable", false);
                }
            }
            JSONObject perfCanaryConfig = buildFeatureCanary(FEATURE_PERF_MONITOR, perfEnable);
            // A feature whose Canary lookup failed is left out rather than aborting the whole
            // build, so the string may hold fewer than three keys.
            if (perfCanaryConfig != null) {
                result.put(KEY_PERFORMANCE_MONITOR, perfCanaryConfig);
            }

            // 处理 offlineResource 配置
            boolean offlineEnable = false;
            if (localConfig != null) {
                JSONObject offlineConfig = localConfig.optJSONObject(KEY_OFFLINE_RESOURCE);
                if (offlineConfig != null) {
                    offlineEnable = offlineConfig.optBoolean("enable", false);
                }
            }
            JSONObject offlineCanaryConfig = buildFeatureCanary(FEATURE_OFFLINE_RESOURCE, offlineEnable);
            if (offlineCanaryConfig != null) {
                result.put(KEY_OFFLINE_RESOURCE, offlineCanaryConfig);
            }

            // 处理 fallback 配置
            boolean fallbackEnable = false;
            if (localConfig != null) {
                JSONObject fallbackConfig = localConfig.optJSONObject(KEY_FALLBACK);
                if (fallbackConfig != null) {
                    fallbackEnable = fallbackConfig.optBoolean("enable", false);
                }
            }
            JSONObject fallbackCanaryConfig = buildFeatureCanary(FEATURE_FALLBACK, fallbackEnable);
            if (fallbackCanaryConfig != null) {
                result.put(KEY_FALLBACK, fallbackCanaryConfig);
            }
            return result.toString();
        } catch (Throwable e) {
            NgWebviewLog.e(TAG, "buildCanaryConfig failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 查询 Canary SDK 获取单个功能的配置
     * <p>
     * 通过 CanaryControl.isFeatureEnabledSync() 判断功能是否开启，开启时再通过
     * CanaryControl.getFeatureExtraSync() 查询远程配置，
     * 始终在返回的配置中附加 enable 字段（值为原始布尔值 true/false）。
     *
     * @param featureName 功能名称（如 perf_monitor）
     * @param localEnable UniSDK 层该功能的 enable 值，作为 Canary 查询的上下文
     * @return 该功能的配置 JSON（始终包含 enable 字段），构建失败时返回 null
     */
    private static JSONObject buildFeatureCanary(String featureName, boolean localEnable) {
        // The local flag is passed as context "1" or "0", but the returned enable value comes from
        // isEnabled, not from localEnable. For example, local true with Canary saying off gives
        // {"enable":false}.
        try {
            // 查询 Canary 远程配置
            boolean isEnabled = CanaryControl.getInstance().isFeatureEnabledSync(
                    CANARY_CHANNEL, featureName, new FeatureContext(localEnable ? "1" : "0"));
            NgWebviewLog.i("CanaryControl", "[buildFeatureCanary]featureName: " + featureName + ", isEnabled: " + isEnabled);
            JSONObject resultJson;
            // A disabled feature returns early without fetching extra data.
            if (!isEnabled) {
                resultJson = new JSONObject();
                resultJson.put("enable", false);
                return resultJson;
            }
            String extraJsonStr = CanaryControl.getInstance().getFeatureExtraSync(CANARY_CHANNEL, featureName);
            // When present, the extra string must parse as a JSON object; otherwise the
            // JSONException is caught below and the feature yields null.
            if (!TextUtils.isEmpty(extraJsonStr)) {
                resultJson = new JSONObject(extraJsonStr);
            } else {
                resultJson = new JSONObject();
            }
            // Written after parsing, so it overwrites any "enable" key carried in the extra JSON.
            // For example, extra {"enable":false,"rate":5} becomes {"enable":true,"rate":5}.
            resultJson.put("enable", true);
            Log.i("CanaryControl", "[buildFeatureCanary]featureName: " + featureName + ", extraJsonStr: " + extraJsonStr);

            return resultJson;

        } catch (Throwable e) {
            NgWebviewLog.e(TAG, "buildFeatureCanary(" + featureName + ") failed: " + e.getMessage());
        }
        // Reached only after an exception; buildCanaryConfig then leaves this feature out.
        return null;
    }
}
