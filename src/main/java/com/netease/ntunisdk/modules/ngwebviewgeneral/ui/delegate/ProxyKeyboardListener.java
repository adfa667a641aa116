/*
 * Holds one KeyboardUtil2 created by init and forwards display settings to it. Each setter and
 * release does nothing until init has run and again after release, so settings made outside that
 * span are dropped, not queued.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.KeyboardUtil2;

/**
 * KeyboardUtil2 封装：负责键盘监听、黑边高度、导航栏隐藏等设置的转发。
 */
public class ProxyKeyboardListener {

    private static final String TAG = "ProxyKeyboardListener";

    private KeyboardUtil2 keyboardUtil;

    public void init(Activity activity,
                     FrameLayout rootLayout,
                     WebView webView,
                     NgWebviewProxy2.KeyboardListener listener,
                     WebViewConfig config,
                     int fullScreenHeight,
                     boolean fullScreen) {
        // assistActivity binds the helper to the activity, layout and web view first. The initial
        // height, config and full-screen flag are then pushed so the helper starts with them.
        keyboardUtil = KeyboardUtil2.assistActivity(activity, rootLayout, webView, listener);
        keyboardUtil.setFullScreenHeight(fullScreenHeight);
        keyboardUtil.setWebViewConfig(config);
        keyboardUtil.setFullScreen(fullScreen);
    }

    /**
     * True between init and release.
     */
    public boolean isInitialized() {
        return keyboardUtil != null;
    }

    public void setBlackBorderHeight(int height) {
        if (keyboardUtil != null) {
            keyboardUtil.setBlackBorderHeight(height);
        }
    }

    public void setHideNavigationBarByWeb(boolean hide) {
        if (keyboardUtil != null) {
            keyboardUtil.setHideNavigationBarByWeb(hide);
        }
    }

    public void setPortrait(boolean portrait) {
        if (keyboardUtil != null) {
            keyboardUtil.setPortrait(portrait);
        }
    }

    public void setFullScreen(boolean fullScreen) {
        if (keyboardUtil != null) {
            keyboardUtil.setFullScreen(fullScreen);
        }
    }

    public void setFullScreenHeight(int height) {
        if (keyboardUtil != null) {
            keyboardUtil.setFullScreenHeight(height);
        }
    }

    /**
     * Releases the helper and drops the reference, so later setters become no-ops and a later init
     * creates a fresh helper. A second call only logs.
     */
    public void release() {
        if (keyboardUtil != null) {
            keyboardUtil.release();
            keyboardUtil = null;
        } else {
            NgWebviewLog.d(TAG, "release skipped, keyboardUtil is null");
        }
    }
}
