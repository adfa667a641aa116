/*
 * Registers one canary feature with the CanaryControl platform through a single shared instance
 * and passes its gray-release result to one callback set by the caller. register() builds the
 * feature with two branches that only log, registers the SDK info and subscribes this object to
 * config updates, with a flag so this happens at most once. notifyGrayConfig() reads the hit state
 * synchronously and, only on a hit, parses the feature's extra string into JSON. It runs on demand
 * or from onConfigUpdated, and does nothing until a callback has been set.
 */
package com.netease.ntunisdk.netease_mcount;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.ICanaryControl;
import com.netease.ntunisdk.modules.canary.branch.FeatureBranch;
import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the update listener so register() can pass this same instance to
 * addConfigUpdateListener.
 */
public class CanaryHelper implements ICanaryControl.ConfigUpdateListener {

    private static final String TAG = "CanaryHelper";
    private static final CanaryHelper INSTANCE = new CanaryHelper();

    /**
     * Becomes true only after registerSDK and addConfigUpdateListener both return without
     * throwing; if either throws it stays false, so a later register() call tries again.
     */
    private boolean isRegistered = false;

    /**
     * Holds one callback; a new set call replaces the old one, and null makes notifyGrayConfig
     * return without querying.
     */
    private GrayConfigCallback callback;

    private CanaryHelper() {}

    public static CanaryHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 注册FeatureBranch到金丝雀平台
     *
     * @param version SDK版本号
     */
    public void register(String version) {
        // A repeat call only logs and returns, so the listener is never added twice.
        if (isRegistered) {
            UniSdkUtils.w(TAG, "CanaryHelper already registered");
            return;
        }

        try {
            // 创建Feature,defaultBranch和canaryBranch是空实现，此处仅用于接入金丝雀SDK。
            List<Feature> features = new ArrayList<>();
            features.add(new Feature(Consts.CANARY_FEATURE_DRPF_SPDLOG, new DefaultFeatureBranch(), new CanaryFeatureBranch(), "DRPF日志上报底层实现方案灰度控制"));

            // 注册Feature
            SDKInfo sdkInfo = new SDKInfo(Consts.CANARY_SDK_NAME, version, features);
            CanaryControl.getInstance().registerSDK(sdkInfo);

            // 添加配置更新监听器
            CanaryControl.getInstance().addConfigUpdateListener(this);

            isRegistered = true;
            UniSdkUtils.d(TAG, "CanaryHelper registered successfully, version: " + version);
        } catch (Throwable e) {
            UniSdkUtils.e(TAG, "Failed to register CanaryHelper: " + e.getMessage());
        }
    }

    public void setGrayConfigCallback(GrayConfigCallback callback) {
        this.callback = callback;
    }

    /**
     * 主动获取灰度结果并回调
     * SDK可以在任意时机调用此方法主动获取灰度结果
     */
    public void notifyGrayConfig() {
        // With no callback the query is skipped entirely and nothing is reported.
        if (callback == null) {
            UniSdkUtils.w(TAG, "GrayConfigCallback is null");
            return;
        }

        try {
            ICanaryControl control = CanaryControl.getInstance();

            // 使用同步方法获取灰度命中状态
            boolean isGrayHit = control.isFeatureEnabledSync(
                    Consts.CANARY_SDK_NAME,
                    Consts.CANARY_FEATURE_DRPF_SPDLOG,
                    new FeatureContext()
            );

            // 使用同步方法获取feature的extra数据
            JSONObject configExtra = null;
            // The extra is fetched only on a hit, so a miss always reports a null configExtra.
            if (isGrayHit) {
                String extraStr = control.getFeatureExtraSync(
                        Consts.CANARY_SDK_NAME,
                        Consts.CANARY_FEATURE_DRPF_SPDLOG
                );
                // A null or empty extra string is not parsed and leaves configExtra null.
                if (extraStr != null && !extraStr.isEmpty()) {
                    try {
                        configExtra = new JSONObject(extraStr);
                    } catch (Exception e) {
                        UniSdkUtils.e(TAG, "Failed to parse feature extra: " + e.getMessage());
                    }
                }
            }

            UniSdkUtils.d(TAG, "Gray config - isGrayHit: " + isGrayHit + ", configExtra: " + configExtra);

            callback.onGrayConfigUpdated(isGrayHit, configExtra);
        } catch (Throwable e) {
            UniSdkUtils.e(TAG, "Failed to notify gray config: " + e.getMessage());
            callback.onGrayConfigUpdated(false, null);
        }
    }

    // ConfigUpdateListener 回调方法
    /**
     * 灰度配置更新回调
     * 当灰度配置更新成功时调用此方法
     */
    @Override
    public void onConfigUpdated() {
        UniSdkUtils.d(TAG, "onConfigUpdated");
        // Each successful update runs the query again, so the callback can fire many times.
        notifyGrayConfig();
    }

    /**
     * 灰度配置更新失败回调
     */
    @Override
    public void onConfigUpdateFailed(String errorMsg) {
        // A failed update is only logged; the callback is not called.
        UniSdkUtils.e(TAG, "onConfigUpdateFailed: " + errorMsg);
    }

    /**
     * 默认分支实现（基线分支）
     */
    private static class DefaultFeatureBranch implements FeatureBranch {

        @Override
        public Object execute(FeatureContext context) {
            UniSdkUtils.d(TAG, "DefaultFeatureBranch executed");
            return null;
        }
    }

    /**
     * 灰度命中分支实现
     */
    private static class CanaryFeatureBranch implements FeatureBranch {

        @Override
        public Object execute(FeatureContext context) {
            UniSdkUtils.d(TAG, "CanaryFeatureBranch executed");
            return null;
        }
    }

    /**
     * configExtra is null on a miss, on an empty or unparsable extra, or after an error.
     */
    public interface GrayConfigCallback {
        void onGrayConfigUpdated(boolean isGrayHit, JSONObject configExtra);
    }
}
