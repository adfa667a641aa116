/*
 * Immutable pair of an HTTP status code and body text; the body may be null, and only toString
 * reads the code.
 */
package com.netease.ntunisdk.modules.canary.http;

/**
 * HTTP 响应：状态码与响应体
 */
public class Response {

    private final int code;
    private final String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", body=" + body + "}";
    }
}
