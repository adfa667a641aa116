package com.netease.ntunisdk.httpdns.net;

/**
 * Receives the outcome of a request: an HTTP status or one of the request's own codes, and the
 * body text (null when there is none).
 */
public interface NetResponseHandler {
    void onHandle(int code, String info);
}
