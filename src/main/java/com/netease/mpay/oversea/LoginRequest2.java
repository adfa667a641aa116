/*
 * Wraps a method id and a JSON payload into one object; toJson yields {"methodId": ..., "reqData":
 * ...}.
 */
package com.netease.mpay.oversea;

import org.json.JSONObject;

public class LoginRequest2 extends BaseResult {
    private String methodId;
    private JSONObject reqData;

    public LoginRequest2(String methodId,JSONObject reqData) {
        this.methodId = methodId;
        this.reqData = reqData;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();

        // Any exception from put is swallowed, so whatever was already added is still returned.
        try {
            json.put("methodId", methodId);
            json.put("reqData", reqData);
        } catch (Exception e) {
        }
        return json;
    }
}
