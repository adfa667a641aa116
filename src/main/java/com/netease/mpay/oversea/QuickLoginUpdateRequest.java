/*
 * Builds the request that turns quick login on or off for a user, sending the device id, user id,
 * token and a flag to the quick login update endpoint. The reply's msg becomes a StringResult.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class QuickLoginUpdateRequest extends ApiRequest2 {
    String deviceId;
    String userId;
    String token;
    boolean quickLoginEnabled;

    public QuickLoginUpdateRequest(String deviceId, String userId, String token, boolean quickLoginEnabled) {
        super(1, "/api/games/user/quick_login_update");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.quickLoginEnabled = quickLoginEnabled;
    }

    @Override
    protected StringResult parseResponse(Context context, JSONObject data) {
        // optString is used, so a reply without msg still gives a StringResult rather than failing.
        String msg = optString(data, "msg");
        return new StringResult(msg);
    }

    @Override
    protected ArrayList<NameValuePair> buildParams(Context context) {
        ArrayList<NameValuePair> ret = new ArrayList<>();
        ret.add(new NameValuePair("device_id", deviceId));
        ret.add(new NameValuePair("user_id", userId));
        ret.add(new NameValuePair("token", token));
        // The flag is sent as "1" when enabled and "0" when disabled, not as true or false.
        ret.add(new NameValuePair("quick_login_enable", quickLoginEnabled ? "1" : "0"));
        return ret;
    }
}
