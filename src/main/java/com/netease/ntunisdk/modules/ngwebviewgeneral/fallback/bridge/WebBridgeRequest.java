/*
 * Immutable holder for one HTTP request issued by a page. The five-argument constructor takes an
 * explicit timeout, and the four-argument one passes 0.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.bridge;

import java.util.Map;

/**
 * An HTTP request that a page hands to native code (nativeHttpRequest); timeoutMs 0 means the
 * executor's default.
 */
public class WebBridgeRequest {
    private final String url;
    private final String method;
    private final String body;
    private final Map<String, String> headers;
    private final int timeoutMs;

    public WebBridgeRequest(String url, String method, String body, Map<String, String> headers) {
        this(url, method, body, headers, 0);
    }

    public WebBridgeRequest(String url, String method, String body, Map<String, String> headers, int timeoutMs) {
        this.url = url;
        this.method = method;
        this.body = body;
        // The map is stored as passed, not copied, so later changes the caller makes to it show
        // through getHeaders.
        this.headers = headers;
        this.timeoutMs = timeoutMs;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }
}
