/*
 * Callbacks for redirect status codes and retryable exceptions; the redirect callback returns a
 * boolean carrying the listener's handling result.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.executor;

public interface OnWebViewRequestInterceptListener {
    /**
     * 请求返回重定向 HTTP 状态码时回调。
     *
     * @param url 请求 URL
     * @return 业务方的处理结果
     */
    boolean onWebViewRequestRedirectHttpStatusCode(String url, String mLast);

    /**
     * 请求发生可被重试的异常时回调。
     *
     * @param url   请求 URL
     * @param error 引起错误的异常
     */
    void onWebViewRequestRetryableException(String url, Exception error);
}
