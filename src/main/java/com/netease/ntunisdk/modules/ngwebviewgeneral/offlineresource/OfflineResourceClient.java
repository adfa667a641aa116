/*
 * Bridges WebView request interception to the shared offline resource manager. A main-frame
 * request only records its URL as the current page. Other GET requests over http or https are
 * handed to the manager, which may answer from local files. Every other path, including any
 * exception, returns null so the WebView loads from the network.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log.OfflineResourceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebViewClient;

/**
 * 离线资源 WebView 客户端适配器
 * 实现 UniWebViewClientContract 接口，可通过 UniWebViewClient 集成使用
 */
public class OfflineResourceClient implements UniWebViewClient.UniWebViewClientContract {

    private static final String TAG = "OfflineResourceClient";

    /**
     * Both public constructors take the process-wide singleton, so every client built that way
     * shares one project map and one current page URL.
     */
    private final OfflineResourceManager mManager;

    /**
     * 是否强制使用线上资源（跳过离线拦截）
     */
    private final boolean mForceUseOnline;

    /**
     * 构造器
     */
    public OfflineResourceClient() {
        this(false);
    }

    /**
     * 构造器
     *
     * @param forceUseOnline 是否强制使用线上资源（跳过离线拦截）
     */
    public OfflineResourceClient(boolean forceUseOnline) {
        this.mManager = OfflineResourceManager.getInstance();
        this.mForceUseOnline = forceUseOnline;
    }

    /**
     * 允许注入自定义的 OfflineResourceManager 的构造器
     *
     * @param manager        OfflineResourceManager 实例
     * @param forceUseOnline 是否强制使用线上资源
     */
    OfflineResourceClient(OfflineResourceManager manager, boolean forceUseOnline) {
        this.mManager = manager;
        this.mForceUseOnline = forceUseOnline;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // 如果强制使用线上资源，直接返回 null
        if (mForceUseOnline) {
            // Returning here also skips the main-frame branch, so with forceUseOnline this client
            // never sets the manager's current page URL.
            return null;
        }

        try {
            if (request == null || request.getUrl() == null) {
                return null;
            }

            // 根据 isForMainFrame 标记保存当前页面 URL
            String url = request.getUrl().toString();
            // The page document itself is never intercepted. Its URL is kept so triggerAsyncUpdate
            // can later refresh the page now shown.
            if (request.isForMainFrame()) {
                mManager.setCurrentPageUrl(url);
                return null;
            }
            // 只处理 GET 请求
            if (!"GET".equalsIgnoreCase(request.getMethod())) {
                return null;
            }

            // 检查 URL scheme，只处理 HTTP/HTTPS
            String scheme = request.getUrl().getScheme();
            // Only http and https URLs reach the prefix lookup; any other scheme, or a null one,
            // makes equalsIgnoreCase false and returns null here.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return null;
            }

            // 委托给 OfflineResourceManager 处理
            WebResourceResponse response = mManager.intercept(view, url);
            if (response != null && OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "shouldInterceptRequest: cache hit, url = " + url);
            }

            return response;

        } catch (Exception e) {
            // intercept already catches its own failures, so this mainly covers reading the
            // request, such as getUrl or getMethod, and setCurrentPageUrl.
            OfflineResourceLog.e(TAG, "shouldInterceptRequest: error", e);
            // 发生异常时，返回 null，回退到 WebView 默认请求
            return null;
        }
    }

    @Override
    public void onWebViewDestroy() {
        // This only logs. The shared manager's executors, caches and project map stay alive;
        // releasing them takes a separate call to its destroy.
        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "onWebViewDestroy");
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }
}
