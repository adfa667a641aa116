/*
 * Asks the security-email endpoint to send a code and returns the response's msg as a
 * StringResult. The op type is sent as a decimal string. user_id and token are added together only
 * when the token is non-empty, and email only when non-empty, so the smallest request carries just
 * device_id and op_type.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SecurityEmailCodeRequest extends ApiRequest2 {
    private String email;
    private String deviceId;
    private String opType;
    private String userId;
    private String token;

    public SecurityEmailCodeRequest(int opType, String email, String deviceId, String userId, String token) {
        super(1, "/api/users/security_email/send_code");
        this.deviceId = deviceId;
        // For example, op type 3 is sent as the string "3".
        this.opType = String.valueOf(opType);
        this.userId = userId;
        this.token = token;
        this.email = email;
    }

    @Override
    protected StringResult parseResponse(Context context, JSONObject root) {
        // A missing msg gives an empty string.
        String message = root.optString("msg");
        return new StringResult(message);
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList list = new ArrayList();
        list.add(new NameValuePair("device_id", deviceId));
        if (!TextUtils.isEmpty(token)) {
            list.add(new NameValuePair("token", token));
            list.add(new NameValuePair("user_id", userId));
        }
        list.add(new NameValuePair("op_type", opType));
        if (!TextUtils.isEmpty(email)) {
            list.add(new NameValuePair("email", email));
        }
        return list;
    }
}
