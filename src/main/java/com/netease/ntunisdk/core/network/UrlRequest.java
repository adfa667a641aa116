/*
 * Describes one request: the method, the final URL with encoded query parameters, copied headers,
 * body bytes, timeouts and an optional DNS result. The URL and headers are fixed at construction.
 * The body and DNS result can be set later through the chaining setters.
 */
package com.netease.ntunisdk.core.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request for UrlClient. Query parameters are appended to the URL when the request is built.
 */
public class UrlRequest {
    public final UrlMethod method;
    public final String url;
    public final HashMap<String, String> headers;
    public byte[] body;
    public final int connectTimeout;
    public final int readTimeout;
    public ResolveDnsResult resolveDnsResult;

    public UrlRequest(UrlMethod method, String url, Map<String, String> headers, List<KeyValuePair> params, byte[] body, int connectTimeout, int readTimeout) {
        this.method = method;
        this.url = appendParams(url, params);
        // Headers are copied into a new HashMap, so later changes to the caller's map do not reach
        // this request; null stays null.
        this.headers = headers == null ? null : new HashMap<>(headers);
        this.body = body;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    private static String appendParams(String url, List<KeyValuePair> params) {
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (KeyValuePair pair : params) {
            sb.append(separator).append(encode(pair.key)).append('=').append(encode(pair.value));
            separator = '&';
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // Form encoding in UTF-8: spaces become +, and a null key or value is sent as an empty
            // string.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public UrlRequest addPostDataBytes(byte[] data) {
        this.body = data;
        return this;
    }

    public UrlRequest setResolveDnsResult(ResolveDnsResult resolveDnsResult) {
        this.resolveDnsResult = resolveDnsResult;
        return this;
    }

    @Override
    public String toString() {
        // The body appears only as a byte count, never its contents.
        return "UrlRequest{" + (method == null ? null : method.methodName) + " " + url + ", headers=" + headers
                + ", body=" + (body == null ? 0 : body.length) + " bytes, resolved=" + (resolveDnsResult == null ? null : resolveDnsResult.ip) + "}";
    }
}
