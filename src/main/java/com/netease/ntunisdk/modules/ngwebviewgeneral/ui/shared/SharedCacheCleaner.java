/*
 * Clears WebView data on request: the host's current UniWebView cache including disk files, all
 * cookies, and all Web Storage data. The work runs as a task passed to the host's
 * runOnUiThreadSafe. The whole sequence sits in one try block that logs any Throwable, so a
 * failure partway stops the later steps.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;

/**
 * WebView 缓存清理管理器
 * 负责处理缓存清理请求
 */
public class SharedCacheCleaner {
    
    private static final String TAG = "SharedCacheCleaner";
    
    private final WebViewHost host;
    
    public SharedCacheCleaner(WebViewHost host) {
        this.host = host;
    }
    
    /**
     * 处理清除缓存请求
     * 运行态无条件生效，在 UI 线程上执行
     */
    public void onClearCache() {
        // 执行缓存清理
        NgWebviewLog.d(TAG, "onClearCache: WebView is running, use active uniWv");
        host.runOnUiThreadSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    // The WebView is fetched inside the task, so the instance cleared is the one
                    // the host holds when the task runs, not when onClearCache was called.
                    UniWebView uniWv = host.getWebView();
                    if (uniWv != null) {
                        // With no WebView only this step is skipped; cookies and storage are still
                        // cleared, since both come from process-wide singletons.
                        uniWv.clearCache(true);
                        NgWebviewLog.d(TAG, "onClearCache: disk cache cleared via active uniWv");
                    } else {
                        NgWebviewLog.w(TAG, "onClearCache: uniWv is null");
                    }
                    
                    // 清理 Cookie
                    final CookieManager cookieManager = CookieManager.getInstance();
                    // removeAllCookies completes asynchronously, so flush is called in its
                    // callback after removal. The log line that follows can therefore run before
                    // removal has finished.
                    cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {
                            cookieManager.flush();  // 删除完成后在回调中 flush
                            NgWebviewLog.d(TAG, "onClearCache: cookies flushed, result=" + value);
                        }
                    });
                    NgWebviewLog.d(TAG, "onClearCache: cookies cleared");
                    
                    // 清理 LocalStorage 和 IndexedDB
                    WebStorage.getInstance().deleteAllData();
                    NgWebviewLog.d(TAG, "onClearCache: WebStorage cleared");
                    
                } catch (Throwable e) {
                    NgWebviewLog.e(TAG, "onClearCache exception: " + e.getMessage());
                }
            }
        });
    }
}
