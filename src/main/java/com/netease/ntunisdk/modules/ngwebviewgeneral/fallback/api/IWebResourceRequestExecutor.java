/*
 * Narrows the generic request executor to Android's WebResourceRequest and WebResourceResponse. It
 * also adds two listener setters, so callers can observe interception events and the results of
 * fallback across several request routes.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.executor.OnFallbackResultListener;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.executor.OnWebViewRequestInterceptListener;

public interface IWebResourceRequestExecutor extends IWebRequestExecutor<WebResourceRequest, WebResourceResponse> {

    /**
     * 提供回调 当Web请求有拦截等响应时，回调 用于WebView日志等
     *
     * @param onWebViewRequestInterceptListener {@link OnWebViewRequestInterceptListener}
     */
    void setOnWebViewRequestInterceptListener(OnWebViewRequestInterceptListener onWebViewRequestInterceptListener);

    /**
     * 提供回调 用于通知多条链路请求回退结果 用于报表等
     *
     * @param onFallbackResultListener {@link OnFallbackResultListener}
     */
    void setOnFallbackResultListener(OnFallbackResultListener onFallbackResultListener);

    /**
     * Redeclared with the concrete Android types, so callers get a WebResourceResponse without
     * casting.
     */
    @Override
    WebResourceResponse callRequest(WebView webView, WebResourceRequest request);
}
