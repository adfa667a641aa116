package com.netease.ntunisdk.modules.canary.http;

import java.util.Map;

/**
 * HTTP 客户端接口 - 定义通用的 HTTP 请求方式
 * 结果通过 HttpCallback 回调返回
 */
public interface HttpClient {
    /**
     * 请求方法，结果通过回调返回
     */
    void request(HttpMethod method, String url, Map<String, String> headers, Map<String, String> params, HttpCallback cb);

    /**
     * 请求方法，发送原始请求体，结果通过回调返回
     */
    void requestWithBody(HttpMethod method, String url, Map<String, String> headers, String body, HttpCallback cb);
}
