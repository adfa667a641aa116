/*
 * Event that carries an error code and a JSON payload to event handlers.
 */
package com.netease.mpay.oversea;

import org.json.JSONObject;

public class ErrorEvent extends BaseResult {
    public int code2;
    public JSONObject data;

    public ErrorEvent(int code2, JSONObject data) {
        this.code2 = code2;
        this.data = data;
    }
}
