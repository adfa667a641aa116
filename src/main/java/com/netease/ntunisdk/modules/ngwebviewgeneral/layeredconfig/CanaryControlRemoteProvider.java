/*
 * Holds a JSON config that callers push in as a string, and tells registered listeners when a new
 * object has been parsed. setConfig and the string constructor both go through parseAndSet, which
 * leaves mConfig null for empty or malformed input. getConfig simply returns the latest value. The
 * refresh methods do nothing, so new values arrive only through setConfig.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig;

import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core.IRemoteConfigProvider;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Canary 远程配置 Provider
 * <p>
 * 从 Canary（灰度平台）获取配置，通过 setConfig() 由外部注入。
 * <p>
 * 使用场景：透传服务端下发的 JSON 配置，无需本地解析字段。
 * check/refresh 方法本身为空实现，发起远程请求由调用方决定。
 *
 */
public class CanaryControlRemoteProvider implements IRemoteConfigProvider<JSONObject> {

    private static final String TAG = "UniSDK CanaryRemoteProvider";

    /**
     * Volatile so that a config set on one thread is visible to getConfig on another.
     */
    private volatile JSONObject mConfig;
    /**
     * Copy-on-write lets notifyConfigChanged iterate while listeners are added or removed,
     * including from inside a callback.
     */
    private final List<OnConfigChangedListener<JSONObject>> mListeners = new CopyOnWriteArrayList<>();

    public CanaryControlRemoteProvider() {
    }

    /**
     * 构造器注入配置
     *
     * @param jsonConfig JSON 格式的配置（null 或空字符串表示清空配置）
     */
    public CanaryControlRemoteProvider(String jsonConfig) {
        parseAndSet(jsonConfig);
    }

    /**
     * 设置配置（JSON 格式字符串）
     * <p>
     * 由外部调用方触发，不负责发起远程请求
     * 当 jsonConfig 为 null、空字符串或非法 JSON 时，会清空内部配置
     *
     * @param jsonConfig JSON 格式的配置
     */
    public void setConfig(String jsonConfig) {
        parseAndSet(jsonConfig);
        // Reading the field once keeps the null check and the notification on the same object even
        // if another thread replaces it. When parsing cleared the config, no listener is told.
        JSONObject config = mConfig;
        if (config != null) {
            notifyConfigChanged(config);
        }
    }

    private void parseAndSet(String jsonConfig) {
        if (TextUtils.isEmpty(jsonConfig)) {
            mConfig = null;
            if (NgWebviewLog.isDebug) {
                NgWebviewLog.d(TAG, "setConfig: cleared (null or empty)");
            }
            return;
        }
        try {
            mConfig = new JSONObject(jsonConfig);
            if (NgWebviewLog.isDebug) {
                NgWebviewLog.d(TAG, "setConfig: parsed successfully");
            }
        } catch (JSONException e) {
            mConfig = null;
            NgWebviewLog.e(TAG, "setConfig: JSON parse failed: " + e.getMessage());
        }
    }

    @Override
    public JSONObject getConfig() {
        return mConfig;
    }

    @Override
    public void checkAndRefresh() {
        // 调用方通过 setConfig() 主动推送配置
    }

    @Override
    public void forceRefresh() {
        // 调用方通过 setConfig() 主动推送配置
    }

    @Override
    public void addOnConfigChangedListener(OnConfigChangedListener<JSONObject> listener) {
        // Duplicate registrations are skipped, so a listener added twice is still called once per
        // change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeOnConfigChangedListener(OnConfigChangedListener<JSONObject> listener) {
        mListeners.remove(listener);
    }

    @Override
    public void destroy() {
        // After destroy, getConfig returns null and no listeners remain, but setConfig can still
        // set a new config.
        mConfig = null;
        mListeners.clear();
        if (NgWebviewLog.isDebug) {
            NgWebviewLog.d(TAG, "destroyed");
        }
    }

    private void notifyConfigChanged(JSONObject config) {
        for (OnConfigChangedListener<JSONObject> listener : mListeners) {
            listener.onConfigChanged(config);
        }
    }
}
