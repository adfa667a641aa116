/*
 * Runs HTTP requests for the JS bridge. callRequest checks the method, encodes the body as UTF-8,
 * picks a NetConfig, calls CommonNet.http, and then maps the Response through
 * convertToWebBridgeResponse and convertHeaders. The NetConfig built in the constructor is shared
 * by every call and is never changed; a per-request timeout gets a fresh NetConfig instead. Every
 * failure ends in WebBridgeResponse.error rather than a thrown exception: an unknown method, an
 * exception, a null response or a nonzero CommonNet code. Callers therefore always get a response
 * object.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.executor;

import android.webkit.WebView;

import com.netease.ntunisdk.evonet.CommonNet;
import com.netease.ntunisdk.evonet.NetConfig;
import com.netease.ntunisdk.evonet.NetMethod;
import com.netease.ntunisdk.evonet.Response;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api.IWebRequestExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.bridge.WebBridgeRequest;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.bridge.WebBridgeResponse;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime.FallbackConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.support.FallbackLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于 CommonNet 的 JsBridge 请求执行器。
 *
 * <p>接收来自 JsBridge 模块的请求，通过 CommonNet 发起真实网络请求，
 * 并将结果转换为 {@link WebBridgeResponse} 返回给 JsBridge。</p>
 *
 * <p>配置策略：基于 {@link FallbackConfig} 构建统一的 {@link NetConfig}。
 * 若请求携带了大于 0 的超时时间，则使用该请求级超时，重试次数仍沿用全局配置。</p>
 */
public class CommonNetBridgeRequestExecutor implements IWebRequestExecutor<WebBridgeRequest, WebBridgeResponse> {

    private static final String TAG = "WebviewFallback";

    /**
     * Built once in the constructor and reused as the default for every request; callRequest only
     * reads its leftRetryTimes and never changes it.
     */
    private final NetConfig netConfig;

    /**
     * 构建时将 FallbackConfig 转换为 NetConfig，后续复用。
     *
     * @param fallbackConfig 兜底功能配置
     */
    public CommonNetBridgeRequestExecutor(FallbackConfig fallbackConfig) {
        this.netConfig = buildNetConfig(fallbackConfig);
    }

    /**
     * The long timeouts from FallbackConfig are cast to int for NetConfig, and the retry count is
     * copied as is.
     */
    private static NetConfig buildNetConfig(FallbackConfig fallbackConfig) {
        NetConfig netConfig = new NetConfig(
                (int) fallbackConfig.getConnectTimeoutMillis(),
                (int) fallbackConfig.getReadTimeoutMillis());
        netConfig.setRetryTimes(fallbackConfig.getRetryCount());
        return netConfig;
    }

    @Override
    public WebBridgeResponse callRequest(WebView webView, WebBridgeRequest request) {
        String url = request.getUrl();
        String methodStr = request.getMethod();
        // A null result is treated as an invalid method and answered with error code -1 before any
        // network work starts.
        NetMethod method = NetMethod.fromString(methodStr);
        if (method == null) {
            FallbackLog.w(TAG, "Invalid HTTP method: " + methodStr);
            return WebBridgeResponse.error(-1, "Invalid HTTP method: " + methodStr);
        }
        try {
            // 将 body 字符串转换为 UTF-8 字节数组
            byte[] body = null;
            // A null body and an empty body both send no body at all.
            if (request.getBody() != null && !request.getBody().isEmpty()) {
                body = request.getBody().getBytes("UTF-8");
            }

            // 支持请求级超时配置
            NetConfig requestNetConfig = netConfig;
            int requestTimeoutMs = request.getTimeoutMs();
            // A value of 0 or below means no override. Example: timeoutMs 5000 builds a new
            // NetConfig with 5000 ms for both connect and read and copies the shared config's
            // retry count, so the shared netConfig stays untouched.
            if (requestTimeoutMs > 0) {
                requestNetConfig = new NetConfig(requestTimeoutMs, requestTimeoutMs);
                requestNetConfig.setRetryTimes(netConfig.leftRetryTimes);
                if (FallbackLog.isDebug()) {
                    FallbackLog.d(TAG, "Using request-level timeout: " + requestTimeoutMs + "ms");
                }
            }

            if (FallbackLog.isDebug()) {
                FallbackLog.d(TAG, "callRequest method: " + methodStr + ", url: " + url);
            }

            // 通过 CommonNet 执行网络请求
            Response response = CommonNet.getInstance().http(
                    method, url, request.getHeaders(), body, requestNetConfig);

            // 转换为 WebBridgeResponse
            return convertToWebBridgeResponse(response);

        } catch (Exception e) {
            // Catches failures from encoding and from CommonNet. A null exception message becomes
            // "Unknown error", so the error response always carries text.
            FallbackLog.e(TAG, "callRequest exception, url: " + url, e);
            String errorMessage = e.getMessage() != null ? e.getMessage() : "Unknown error";
            return WebBridgeResponse.error(-1, errorMessage);
        }
    }

    /**
     * 将 CommonNet 的 Response 转换为 WebBridgeResponse。
     */
    private WebBridgeResponse convertToWebBridgeResponse(Response response) {
        if (response == null) {
            return WebBridgeResponse.error(-1, "CommonNet returned null response");
        }

        // 处理错误情况
        if (response.code != 0) {
            // A nonzero CommonNet code means failure whatever the HTTP status, and that code is
            // passed on as the error code. Example: code 5 with a null message gives "CommonNet
            // error code: 5".
            String message = response.message != null
                    ? response.message
                    : "CommonNet error code: " + response.code;
            return WebBridgeResponse.error(response.code, message);
        }

        // 转换响应头：List<String> -> String（取第一个值）
        Map<String, String> headers = convertHeaders(response.headers);

        // 成功响应
        return WebBridgeResponse.success(response.httpCode, response.httpBody, headers);
    }

    /**
     * 将 Response 的 headers（Map&lt;String, List&lt;String&gt;&gt;）转换为 Map&lt;String, String&gt;。
     * 策略：取多值 header 的第一个值。
     */
    private Map<String, String> convertHeaders(Map<String, List<String>> rawHeaders) {

        // Always returns a non-null map, possibly empty. Null keys, null lists and empty lists are
        // skipped, and only the first value is kept. Example: {"Vary": ["Accept", "Origin"]}
        // becomes {"Vary": "Accept"}.
        Map<String, String> headers = new HashMap<>();
        if (rawHeaders == null) {
            return headers;
        }

        for (Map.Entry<String, List<String>> entry : rawHeaders.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }

            List<String> values = entry.getValue();
            if (values != null && !values.isEmpty()) {
                // 取第一个值
                headers.put(key, values.get(0));
            }
        }
        return headers;
    }
}
