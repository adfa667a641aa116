/*
 * Singleton that plugs a CanaryControlRemoteProvider into the inherited layered config handling
 * and exposes typed accessors over the parsed WebViewRemoteConfig. createProvider, parseConfig and
 * getDefaultConfig are overridden hooks of the parent class. setCanaryConfig pushes a JSON string
 * into the provider and then calls forceRefresh. The accessors go through getConfig() on every
 * call, so they reflect the config current at that moment. The performance-monitor checks combine
 * a parent switch with per-bridge child switches.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig;

import android.content.Context;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core.IRemoteConfigProvider;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.impl.RemoteConfigProvider;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.layered.LayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime.FallbackConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model.JSBridgeCallConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model.PerformanceMonitorConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model.SampleConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model.WebViewRemoteConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceConfig;

import org.json.JSONObject;

/**
 * WebView 配置管理器
 * <p>
 * 继承 {@link LayeredConfigJsonManager}，封装 WebView 特定的配置逻辑。
 * 提供分层配置访问接口，支持性能监控、离线资源、降级策略等模块化配置。
 *
 * @see LayeredConfigJsonManager
 */
public class WebViewLayeredConfigJsonManager extends LayeredConfigJsonManager<WebViewRemoteConfig> {

    private static final String TAG = "UniSDK WebViewConfigManager";
    private static final String CACHE_KEY = "webview_config";
    private static final String DEFAULT_CONFIG_URL =
            "https://config.example/api/ngwebview/remoteconfig/error";
    private static final long DEFAULT_CHECK_INTERVAL_MS = 10 * 60 * 1000; // 10分钟

    /**
     * Volatile for the double-checked locking in getInstance, so another thread never sees a
     * partly constructed instance.
     */
    private static volatile WebViewLayeredConfigJsonManager sInstance;

    /**
     * Assigned only in createProvider; until then setCanaryConfig has nowhere to put its JSON.
     */
    private CanaryControlRemoteProvider mCanaryProvider;

    public static WebViewLayeredConfigJsonManager getInstance() {
        // The unsynchronized first check keeps the common path lock-free. The second check inside
        // the lock stops two racing threads from each creating an instance.
        if (sInstance == null) {
            synchronized (WebViewLayeredConfigJsonManager.class) {
                if (sInstance == null) {
                    sInstance = new WebViewLayeredConfigJsonManager();
                }
            }
        }
        return sInstance;
    }

    private WebViewLayeredConfigJsonManager() {
    }

    @Override
    protected IRemoteConfigProvider<JSONObject> createProvider(Context context) {
        // Each call replaces the stored provider, so setCanaryConfig always targets the most
        // recently created one.
        mCanaryProvider = new CanaryControlRemoteProvider();
        return mCanaryProvider;
    }

    @Override
    protected WebViewRemoteConfig parseConfig(JSONObject json) {
        return WebViewRemoteConfig.fromJson(json);
    }

    @Override
    protected WebViewRemoteConfig getDefaultConfig() {
        return WebViewRemoteConfig.getDefault();
    }

    /**
     * 设置 Canary 远程配置
     * <p>
     * 由外部调用方通过此方法注入从 Canary 平台获取到的配置JSON，
     * 注入后立即强制刷新配置。provider 尚未初始化时配置会被忽略。
     *
     * @param jsonConfig JSON 格式的 Canary 配置（null 或空字符串会清空现有配置）
     */
    public void setCanaryConfig(String jsonConfig) {
        // Read into a local once so that the null check and the calls use the same provider.
        CanaryControlRemoteProvider provider = mCanaryProvider;
        if (provider != null) {
            // The provider stores the JSON and notifies its listeners before forceRefresh runs.
            // Empty or invalid JSON clears the provider's config first, and forceRefresh still
            // runs afterward.
            provider.setConfig(jsonConfig);
            forceRefresh();
        } else {
            logW("setCanaryConfig: provider not initialized, config will be ignored");
        }
    }

    // ==================== 日志适配器 ====================

    @Override
    protected void logD(String message) {
        // Debug messages are dropped unless NgWebviewLog.isDebug is set; warnings and errors are
        // always logged.
        if (NgWebviewLog.isDebug) {
            NgWebviewLog.d(TAG, "[RemoteConfig]" + message);
        }
    }

    @Override
    protected void logW(String message) {
        NgWebviewLog.w(TAG, "[RemoteConfig]" + message);
    }

    @Override
    protected void logE(String message) {
        NgWebviewLog.e(TAG, "[RemoteConfig]" + message);
    }

    private RemoteConfigProvider.ConfigLogger createLogger() {
        // Adapter for RemoteConfigProvider's logger interface. It applies the same debug gating
        // and "[RemoteConfig]" prefix as logD, logW and logE, but uses the caller's tag instead of
        // TAG.
        return new RemoteConfigProvider.ConfigLogger() {
            @Override
            public void d(String tag, String message) {
                if (NgWebviewLog.isDebug) {
                    NgWebviewLog.d(tag, "[RemoteConfig]" + message);
                }
            }

            @Override
            public void w(String tag, String message) {
                NgWebviewLog.w(tag, "[RemoteConfig]" + message);
            }

            @Override
            public void e(String tag, String message) {
                NgWebviewLog.e(tag, "[RemoteConfig]" + message);
            }
        };
    }

    /**
     * 检查性能监控是否生效（父开关）
     *
     * @return true 表示性能监控生效
     */
    public boolean isPerfMonitorEffectiveEnabled() {
        return isPerformanceMonitorEnabled();
    }

    /**
     * 检查 J2N 耗时监控是否生效
     * <p>
     * 需要父开关开启 + 子开关开启
     *
     * @return true 表示 J2N 监控生效
     */
    public boolean isJ2nEffectiveEnabled() {
        // Short-circuits on the parent switch, so parent false with wvJ2n enable true still gives
        // false; N2J below follows the same rule.
        return isPerformanceMonitorEnabled() && getJ2nConfig().isEnable();
    }

    /**
     * 检查 N2J 耗时监控是否生效
     * <p>
     * 需要父开关开启 + 子开关开启
     *
     * @return true 表示 N2J 监控生效
     */
    public boolean isN2jEffectiveEnabled() {
        return isPerformanceMonitorEnabled() && getN2jConfig().isEnable();
    }

    /**
     * 获取性能监控配置
     *
     * @return PerformanceMonitorConfig
     */
    public PerformanceMonitorConfig getPerformanceMonitorConfig() {
        // Each accessor below re-walks this chain from getConfig() on every call instead of
        // caching a section.
        return getConfig().getPerformanceMonitor();
    }

    /**
     * 获取 CPU 采样配置
     *
     * @return SampleConfig
     */
    public SampleConfig getCpuSampleConfig() {
        return getPerformanceMonitorConfig().getWvCpuSample();
    }

    /**
     * 获取内存采样配置
     *
     * @return SampleConfig
     */
    public SampleConfig getMemorySampleConfig() {
        return getPerformanceMonitorConfig().getWvMemorySample();
    }

    /**
     * 获取 N2J 耗时监控配置
     *
     * @return JSBridgeCallConfig
     */
    public JSBridgeCallConfig getN2jConfig() {
        return getPerformanceMonitorConfig().getWvN2j();
    }

    /**
     * 获取 J2N 耗时监控配置
     *
     * @return JSBridgeCallConfig
     */
    public JSBridgeCallConfig getJ2nConfig() {
        return getPerformanceMonitorConfig().getWvJ2n();
    }

    /**
     * 性能监控是否开启
     *
     * @return true 表示性能监控已开启
     */
    public boolean isPerformanceMonitorEnabled() {
        return getPerformanceMonitorConfig().isEnable();
    }

    /**
     * 获取离线资源刷新配置
     *
     * @return OfflineResourceConfig
     */
    public OfflineResourceConfig getOfflineResourceConfig() {
        return getConfig().getOfflineResource();
    }

    /**
     * 获取 Fallback 降级配置
     *
     * @return FallbackConfig
     */
    public FallbackConfig getFallbackConfig() {
        return getConfig().getFallbackConfig();
    }

    /**
     * 重置并销毁单例实例
     * <p>
     * 调用此方法后，下次调用 getInstance() 会创建新实例。
     */
    public static void resetInstance() {
        // destroy runs before the field is cleared, and both happen under the class lock.
        // getInstance takes the same lock when it sees null, so it builds a fresh instance only
        // after the old one is torn down.
        synchronized (WebViewLayeredConfigJsonManager.class) {
            if (sInstance != null) {
                sInstance.destroy();
                sInstance = null;
            }
        }
    }

    /**
     * 设置测试用的单例实例（用于单元测试）
     *
     * @param instance 要设置的实例（可为 null 以清除）
     */
    public static void setInstanceForTest(WebViewLayeredConfigJsonManager instance) {
        synchronized (WebViewLayeredConfigJsonManager.class) {
            // The previous instance is replaced without destroy being called on it.
            sInstance = instance;
        }
    }
}
