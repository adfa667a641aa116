/*
 * API request to the send_code path. It sends the device id and op type, adds the email when one
 * is given, and adds token and user_id only when the token is non-empty. The response's msg field
 * becomes a StringResult, which is empty when the field is absent.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SendCodeRequest extends ApiRequest2 {
    private String deviceId;
    private String email;
    private String opType;
    private String token;
    private String userId;

    public SendCodeRequest(int opType, String email, String deviceId, String userId, String token) {
        super(1, "/api/users/login/v2/nt_passport/send_code");
        this.deviceId = deviceId;
        // Kept as a decimal string, so 2 becomes "2".
        this.opType = String.valueOf(opType);
        this.userId = userId;
        this.token = token;
        this.email = email;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", this.deviceId));
        // user_id is sent only together with a token, so a user id without a token is dropped.
        if (!TextUtils.isEmpty(this.token)) {
            arrayList.add(new NameValuePair("token", this.token));
            arrayList.add(new NameValuePair("user_id", this.userId));
        }
        arrayList.add(new NameValuePair("op_type", this.opType));
        if (!TextUtils.isEmpty(this.email)) {
            arrayList.add(new NameValuePair("email", this.email));
        }
        return arrayList;
    }

    @Override
    protected StringResult parseResponse(Context context, JSONObject json) {
        String optString = json.optString("msg");
        return new StringResult(optString);
    }
}
