/*
 * A single-method listener for one resolution, receiving an integer code plus JSON.
 */
package com.netease.ntunisdk.httpdns;

import org.json.JSONObject;

/**
 * Receives the answer of one httpdns request: the result code and the resolution JSON.
 */
public interface HttpDnsCallBack {
    void onResult(int code, JSONObject result);
}
