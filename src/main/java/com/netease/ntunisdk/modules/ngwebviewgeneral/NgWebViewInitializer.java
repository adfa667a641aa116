/*
 * Sets up the webview module's shared singletons under a class lock. It starts the network monitor
 * and the layered config manager, feeds the manager a local config built from initConfig and an
 * optional canary string, and starts the offline resource manager when the resulting config
 * enables it. The String overload parses JSON and falls back to null on malformed input. Any
 * Throwable is caught and logged, and the manual-initialized flag is set only when every step
 * completes. Common request parameters are stored separately for other code to read.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral;

import android.content.Context;

import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.LayeredConfigBuilder;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.OfflineResourceManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log.OfflineResourceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.NetworkMonitor;

import org.json.JSONObject;

/**
 * WebView General 初始化器
 *
 * <p>初始化内容：</p>
 * <ul>
 *   <li>NetworkMonitor: 网络状态监听</li>
 *   <li>WebViewLayeredConfigJsonManager: 分层配置管理（canary/local/remote）</li>
 *   <li>OfflineResourceManager: 离线资源管理（配置启用时）</li>
 * </ul>
 */
public class NgWebViewInitializer {

    private static final String TAG = "NgWebViewInitializer";

    // ==================== 静态字段 ====================

    /**
     * 手动初始化标记
     */
    private static volatile boolean sManualInitialized = false;

    /**
     * 玩家平台 ID
     */
    private static volatile String sJfGameId;

    /**
     * 客户端包标识
     */
    private static volatile int sPublishArea;

    // ==================== 初始化方法 ====================

    /**
     * 尝试进行初始化
     *
     * @param context Context
     * @param initConfig 初始化配置 JSON 字符串（可选）
     * @param canaryConfig 金丝雀配置 JSON 字符串（可选）
     */
    public static void tryDoInitialize(Context context, String initConfig, String canaryConfig) {
        // A parse failure leaves configObj null; initialization still runs, only without local
        // config.
        JSONObject configObj = null;
        if (initConfig != null) {
            try {
                configObj = new JSONObject(initConfig);
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "Failed to parse initConfig", e);
            }
        }
        tryDoInitialize(context, configObj, canaryConfig);
    }

    /**
     * 尝试进行初始化
     *
     * @param context Context
     * @param initConfig 初始化配置 JSONObject（可选）
     * @param canaryConfig 金丝雀配置 JSON 字符串（可选）
     */
    public static void tryDoInitialize(Context context, JSONObject initConfig, String canaryConfig) {
        NgWebviewLog.d(TAG, "tryDoInitialize start");

        try {
            // The class lock serializes concurrent calls, and each call runs every step again; the
            // manual-initialized flag does not stop repeats.
            synchronized (NgWebViewInitializer.class) {
                long start = System.currentTimeMillis();

                // 1. 初始化 NetworkMonitor（网络状态监听）
                NetworkMonitor.getInstance().init(context);

                // 2. 初始化分层配置管理
                WebViewLayeredConfigJsonManager.getInstance().init(context.getApplicationContext());

                // 3. 从 initConfig 提取 localConfig
                JSONObject localConfig = LayeredConfigBuilder.buildLocalConfig(initConfig);
                // Only a non-null result replaces the manager's local config; otherwise the
                // manager keeps what it had.
                if (localConfig != null) {
                    WebViewLayeredConfigJsonManager.getInstance().setLocalConfig(localConfig);
                    NgWebviewLog.d(TAG, "Local config set");
                }

                // 4. 设置 canary 配置
                if (canaryConfig != null) {
                    WebViewLayeredConfigJsonManager.getInstance().setCanaryConfig(canaryConfig);
                    NgWebviewLog.d(TAG, "Canary config set");
                }

                // 5. 初始化离线资源管理
                OfflineResourceLog.setDebug(NgWebviewLog.isDebug);
                // Read after the local and canary configs are passed in, so the enable check sees
                // the manager's state after those calls.
                OfflineResourceConfig config = WebViewLayeredConfigJsonManager
                        .getInstance().getOfflineResourceConfig();
                if (config.isEnable()) {
                    OfflineResourceManager.getInstance().init(context.getApplicationContext(), config);
                }

                // Reached only when no earlier step threw; a failure leaves the flag at its
                // previous value.
                sManualInitialized = true;
                long cost = System.currentTimeMillis() - start;
                NgWebviewLog.d(TAG, "tryDoInitialize complete, cost: " + cost + "ms");
            }
        } catch (Throwable e) {
            // 吞掉异常
            NgWebviewLog.e(TAG, "tryDoInitialize failed", e);
        }
    }

    /**
     * 解析 inMainProcess 配置
     */
    private static boolean parseInMainProcess(JSONObject initConfig) {
        // Null config counts as true, and any value other than "0", including an empty string,
        // also gives true; for example "0" gives false and "1" gives true.
        if (initConfig == null) {
            return true;
        }
        String value = initConfig.optString("inMainProcess", "1");
        return !"0".equals(value);
    }

    // ==================== 公共参数设置 ====================

    /**
     * 设置公共请求参数
     *
     * @param jfGameId 玩家平台 ID
     * @param publishArea 客户端包标识
     */
    public static void setCommonNetParams(String jfGameId, int publishArea) {
        // The two fields are written one after the other without the class lock.
        sJfGameId = jfGameId;
        sPublishArea = publishArea;

        NgWebviewLog.d(TAG, "setCommonNetParams, jfGameId: " + jfGameId +
                ", publishArea: " + publishArea);
    }

    // ==================== Getters ====================

    public static String getJfGameId() {
        return sJfGameId;
    }

    public static int getPublishArea() {
        return sPublishArea;
    }

    /**
     * 是否已手动初始化
     */
    public static boolean isManualInitialized() {
        return sManualInitialized;
    }

    /**
     * 清理初始化状态
     */
    static void reset() {
        // Clears only this class's own fields; the singletons set up by tryDoInitialize are not
        // touched.
        sManualInitialized = false;
        sJfGameId = null;
        sPublishArea = 0;
    }
}
