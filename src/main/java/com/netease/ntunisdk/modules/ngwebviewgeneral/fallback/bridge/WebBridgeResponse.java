/*
 * Immutable result of a bridge request, built only through success() or error() and turned into
 * JSON for the JS callback. code is 0 for success and the caller's value for errors; httpCode is
 * -1 for errors. body and headers are never null, so length checks and serialization can use them
 * directly.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.bridge;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS bridge HTTP Response
 */
public class WebBridgeResponse {

    private final int code;

    private final int httpCode;

    private final String body;

    private final Map<String, String> headers;

    private final String errorMessage;

    private WebBridgeResponse(int code, int httpCode, String body, Map<String, String> headers, String errorMessage) {
        this.code = code;
        this.httpCode = httpCode;
        this.body = body;
        this.headers = headers;
        this.errorMessage = errorMessage;
    }

    /**
     * 创建成功响应
     */
    public static WebBridgeResponse success(int httpCode, String body, Map<String, String> headers) {
        // Null body and headers are replaced with "" and an empty map, so truncateResponseIfNeeded
        // can call getBody().length() safely.
        return new WebBridgeResponse(0, httpCode, body != null ? body : "",
                headers != null ? headers : Collections.emptyMap(), "");
    }

    /**
     * 创建错误响应
     */
    public static WebBridgeResponse error(int code, String errorMessage) {
        // Errors always carry httpCode -1, an empty body and no headers.
        return new WebBridgeResponse(code, -1, "", Collections.emptyMap(), errorMessage);
    }

    public int getCode() {
        return code;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 序列化为 JSON 字符串，供 callbackToJs 使用
     */
    public String toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", code);
            obj.put("httpCode", httpCode);
            obj.put("body", body);
            obj.put("errorMessage", errorMessage);

            JSONObject headersObj = new JSONObject();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Entries with a null key are skipped so they cannot break the whole
                // serialization.
                if (entry.getKey() != null) {
                    headersObj.put(entry.getKey(), entry.getValue());
                }
            }
            obj.put("headers", headersObj);

            // If serialization fails, a fixed minimal error JSON with code -1 is returned, so JS
            // always receives parseable JSON.
            return obj.toString();
        } catch (JSONException e) {
            // 兜底：返回最小错误JSON
            return "{\"code\":-1,\"httpCode\":-1,\"body\":\"\",\"headers\":{},\"errorMessage\":\"JSON serialization error\"}";
        }
    }
}
