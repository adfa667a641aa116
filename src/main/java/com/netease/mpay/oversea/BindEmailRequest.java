/*
 * Builds the request that binds an email address to a user account, sending the device id, user
 * id, token and email to the users email endpoint. The parent ApiRequest2 sends the request and
 * passes the reply to parseResponse.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class BindEmailRequest extends ApiRequest2 {
    private String deviceId;
    private String userId;
    private String token;
    private String email;

    public BindEmailRequest(String deviceId, String userId, String token, String email) {
        super(1, "/api/users/info/email");

        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.email = email;
    }

    @Override
    protected Void parseResponse(Context context, JSONObject data) {
        // The reply body is ignored, so a success carries no data back to the caller.
        return null;
    }

    @Override
    protected ArrayList<NameValuePair> buildParams(Context context) {
        ArrayList<NameValuePair> ret = new ArrayList<>();
        ret.add(new NameValuePair("device_id", deviceId));
        ret.add(new NameValuePair("user_id", userId));
        ret.add(new NameValuePair("token", token));
        ret.add(new NameValuePair("email", email));
        return ret;
    }
}
