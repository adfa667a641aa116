package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.app.Activity;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;

/**
 * 共享逻辑实现所需的宿主能力契约。
 */
public interface WebViewHost {

    /**
     * 当前是否处于浮窗模式
     */
    boolean isFloatViewMode();

    /**
     * 浮窗展示态是否为 visible
     */
    boolean isFloatViewVisible();

    /**
     * 当前宿主是否已销毁
     */
    boolean isDestroyed();

    /**
     * 当前主 WebView 实例，可能为 null
     */
    UniWebView getWebView();

    /**
     * 当前解析出的 WebView 配置
     */
    WebViewConfig getConfig();

    /**
     * 单视图回调封装实例
     */
    WebViewCallback getIndependentCallback();

    /**
     * SDK 基座
     */
    SdkBase getSdkBase();

    /**
     * 模块管理器
     */
    ModulesManager getModulesManager();

    /**
     * 当前宿主 Activity，可能为 null
     */
    Activity getHostActivity();

    /**
     * 在宿主主线程上安全执行任务
     */
    void runOnUiThreadSafe(Runnable action);

    /**
     * 派发 uni 格式的回调 JSON
     */
    void dispatchToSdk(String uniCallbackJson);
}
