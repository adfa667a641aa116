/*
 * Request for the trust login endpoint that carries a device id, a user id and a token. The
 * constructor passes 1 and the path to ApiRequest2.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

public class TrustLoginRequest extends ApiRequest2 {
    private String deviceId;
    private String userId;
    private String token;

    public TrustLoginRequest(String deviceId,String userId,String token){
        super(1, "/api/users/login_manage/trust_login_entry_point");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected ArrayList<NameValuePair> buildParams(Context context) {
        // The three values go out as name-value pairs in the order device_id, user_id, token.
        ArrayList<NameValuePair> array = new ArrayList<>();
        array.add(new NameValuePair("device_id",deviceId));
        array.add(new NameValuePair("user_id",userId));
        array.add(new NameValuePair("token",token));
        return array;
    }
}
