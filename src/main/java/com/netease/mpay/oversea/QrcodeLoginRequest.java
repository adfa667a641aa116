/*
 * Sends a QR-code login request to the users/login/v2/qrcode endpoint. The constructor keeps the
 * device id and the scanned QR JSON. buildParams turns them into form fields alongside the game
 * id, and parseResponse reads the reply into a LoginInfo2 through parseUserInfo.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QrcodeLoginRequest extends LoginQuest {
    JSONObject params;
    String deviceId2;

    public QrcodeLoginRequest(String deviceId2, JSONObject params) {
        super(1, "/api/users/login/v2/qrcode");
        this.params = params;
        this.deviceId2 = deviceId2;
    }

    @Override
    protected LoginInfo2 parseResponse(Context context, JSONObject responseInfo) throws JSONException {
        return parseUserInfo(responseInfo);
    }

    /**
     * optString returns "" for missing keys, so absent fields are sent empty. session goes out as
     * login_token, and the whole JSON is sent again as qrcode_data. If an exception occurs, the
     * list keeps only the fields added before it.
     */
    @Override
    protected ArrayList<NameValuePair> buildParams(Context context) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("app_id", SdkContext.getInstance().getJfGameId()));
        try {
            params.add(new NameValuePair("device_id", this.deviceId2));
            String userId = this.params.optString("user_id");
            params.add(new NameValuePair("user_id", userId));
            String platform = this.params.optString("platform");
            params.add(new NameValuePair("platform", platform));
            String session = this.params.optString("session");
            params.add(new NameValuePair("login_token", session));
            params.add(new NameValuePair("qrcode_data", this.params.toString()));
        } catch (Exception e) {}
        return params;
    }
}
