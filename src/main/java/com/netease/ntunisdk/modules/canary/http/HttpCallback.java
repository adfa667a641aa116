package com.netease.ntunisdk.modules.canary.http;

/**
 * HTTP 请求回调接口
 */
public interface HttpCallback {
    /**
     * 请求完成回调
     * @param response 响应对象
     */
    void onFinish(Response response);
}
