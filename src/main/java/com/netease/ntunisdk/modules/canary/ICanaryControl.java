package com.netease.ntunisdk.modules.canary;

import android.content.Context;

import com.netease.ntunisdk.modules.canary.http.HttpClient;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;

import java.util.Map;

/**
 * 灰度控制系统主接口
 * 定义灰度控制系统的核心功能
 */
public interface ICanaryControl {

    // ==================== 公开 API ====================

    /**
     * 将日志上报通道交由宿主注入。
     */
    void uploadLogProxy(Proxy<Void, String> proxy);

    /**
     * 检查功能是否启用（统一入口）
     *
     * @param sdk     SDK 名称
     * @param feature 功能名称
     * @param ctx     功能上下文
     * @return 是否启用
     */
    boolean isFeatureEnabled(String sdk, String feature, FeatureContext ctx);

    /**
     * 同步检查功能是否启用
     *
     * @param sdk           SDK 名称
     * @param feature       功能名称
     * @param defaultBranch 功能上下文
     * @return 是否启用
     */
    boolean isFeatureEnabledSync(String sdk, String feature, FeatureContext defaultBranch);

    /**
     * 获取灰度参数
     *
     * @param sdk     SDK 名称
     * @param feature 功能名称
     * @return 参数值
     */
    String getFeatureExtra(String sdk, String feature);

    /**
     * 同步获取灰度参数
     *
     * @param sdk     SDK 名称
     * @param feature 功能名称
     * @return 参数值
     */
    String getFeatureExtraSync(String sdk, String feature);

    /**
     * 执行功能（统一入口，根据灰度结果选择执行分支）
     *
     * @param sdk           SDK 名称
     * @param feature       功能名称
     * @param defaultBranch 功能上下文
     * @return 执行结果
     */
    Object executeFeature(String sdk, String feature, FeatureContext defaultBranch);

    /**
     * 同步执行功能（根据灰度结果选择执行分支）
     *
     * @param sdk           SDK 名称
     * @param feature       功能名称
     * @param defaultBranch 功能上下文
     * @return 执行结果
     */
    Object executeFeatureSync(String sdk, String feature, FeatureContext defaultBranch);

    // ==================== SDK 管理 API ====================

    /**
     * 注册 SDK
     *
     * @param canaryInfo SDK 注册信息
     */
    void registerSDK(SDKInfo canaryInfo);

    /**
     * 异步更新配置
     */
    void updateCanaryConfigAsync();

    /**
     * 异步更新配置（附带指定的 SDK 名称和版本）
     *
     * @param sdkName    SDK 名称
     * @param sdkVersion SDK 版本
     */
    void updateCanaryConfigAsync(String sdkName, String sdkVersion);

    /**
     * 更新扩展参数
     *
     * @param params 扩展参数 Map
     */
    void updateParams(Map<String, String> params);

    /**
     * 注册配置更新监听器
     *
     * @param listener 监听器
     */
    void addConfigUpdateListener(ConfigUpdateListener listener);

    /**
     * 移除配置更新监听器
     *
     * @param listener 监听器
     */
    void removeConfigUpdateListener(ConfigUpdateListener listener);

    /**
     * 移除所有配置更新监听器
     */
    void removeAllConfigUpdateListeners();
    /**
     * 获取基准URL
     *
     * @return 基准URL
     */
    String getBaseUrl();

    /**
     * 获取设备指纹
     *
     * @return 设备指纹字符串
     */
    String getFingerprint();

    /**
     * 获取设备种子
     *
     * @return 设备种子值
     */
    int getDeviceSeed();

    // ==================== 初始化 API ====================

    /**
     * 初始化灰度控制系统
     *
     * @param context     Android 上下文
     * @param initParams  扩展初始化参数
     */
    void initialize(Context context, Map<String, String> initParams);

    // ==================== 配置管理接口 ====================

    void setHttpClient(HttpClient httpClient);

    /**
     * Returns whatever the implementation currently holds after setHttpClient; this interface
     * states no default.
     */
    HttpClient getHttpClient();

    // ==================== 事件监听接口 ====================

    interface ConfigUpdateListener {
        /**
         * 配置更新成功回调
         */
        void onConfigUpdated();

        /**
         * 配置更新失败回调
         */
        void onConfigUpdateFailed(String error);
    }
}
