/*
 * Runs a script string in the host's WebView on the UI thread and delivers the evaluation result
 * both to the host's independent WebViewCallback through executeJS and to an optional per-call
 * listener. Empty scripts are dropped before any thread hop, and a missing WebView answers the
 * listener with null so a caller waiting on it still gets a result.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;

/**
 * Shared JS callback sender.
 * Hosts only provide callback and WebView access.
 */
public class SharedJSCallbackSender {
    private static final String TAG = "SharedJSCallbackSender";

    private final WebViewHost host;

    public SharedJSCallbackSender(WebViewHost host) {
        this.host = host;
    }

    /**
     * Form without a listener: the result reaches only the independent callback, if the host has
     * one.
     */
    public void onExecuteJsText(String jsText) {
        onExecuteJsText(jsText, null);
    }

    public void onExecuteJsText(String jsText, OnResultListener listener) {
        if (TextUtils.isEmpty(jsText)) {
            NgWebviewLog.i(TAG, "onExecuteJsText jsText is empty");
            return;
        }
        host.runOnUiThreadSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    UniWebView uniWv = host.getWebView();
                    if (uniWv == null) {
                        NgWebviewLog.e(TAG, "onExecuteJsText uniWv is null");
                        if (listener != null) {
                            listener.onResult(null);
                        }
                        return;
                    }
                    // The callback is read once before evaluation, so a callback the host swaps in
                    // while the script runs is not the one notified.
                    final WebViewCallback callback = host.getIndependentCallback();
                    uniWv.evaluateJavascript(jsText, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            NgWebviewLog.i(TAG, "onExecuteJsText onReceiveValue: " + value);
                            try {
                                if (callback != null) {
                                    // The callback runs before the listener, and an exception from
                                    // either is caught here, so a throwing callback prevents the
                                    // listener from being called.
                                    callback.executeJS(value);
                                }
                                if (listener != null) {
                                    listener.onResult(value);
                                }
                            } catch (Exception e) {
                                NgWebviewLog.e(TAG, "onExecuteJsText Exception: " + e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    NgWebviewLog.e(TAG, "onExecuteJsText Exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Receives the result string passed to onReceiveValue, or null when no WebView was available.
     */
    public interface OnResultListener {
        void onResult(String result);
    }
}
