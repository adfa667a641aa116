package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api;

import android.webkit.WebView;

/**
 * 发起Web请求的抽象
 *
 * @param <WebRequest>  请求类型
 * @param <WebResponse> 响应类型
 */
public interface IWebRequestExecutor<WebRequest, WebResponse> {

    /**
     * 发起Web请求
     * 实现注意 不要阻塞主线程
     *
     * @param webView    WebView
     * @param webRequest Web请求
     * @return WebResponse
     */
    WebResponse callRequest(WebView webView, WebRequest webRequest);
}
