package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.executor;

/**
 * WebView 兜底网络请求结果的回调。
 *
 * <p>通过 {@link CommonNetWebResourceRequestExecutor#setOnFallbackResultListener(OnFallbackResultListener)} 注入。</p>
 */
public interface OnFallbackResultListener {

    /**
     * 本次兜底请求的结果。
     *
     * @param url     触发本次兜底的 resource URL
     * @param success {@code true} 表示本次兜底请求成功；{@code false} 表示失败
     * @param code    成功时为 HTTP 状态码；失败时为 HTTP 错误状态码、网络层错误码或 -99
     * @param message 成功时为 null；失败时为错误说明
     */
    void onFallbackResult(String url, boolean success, int code, String message);
}
