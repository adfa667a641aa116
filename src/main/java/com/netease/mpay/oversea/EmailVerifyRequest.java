/*
 * Describes a call to the email-verify login endpoint. The constructor stores the device id,
 * address, code, operation type, optional password, account and scene. buildParams turns these
 * into form pairs, and parseResponse reads only the "ticket" field and wraps it in a StringResult.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class EmailVerifyRequest extends ApiRequest2 {
    private String email;
    private String deviceId;
    private String password;
    private int opType;
    private String verifyCode;
    private String userId;
    private String token;
    private ActionType scene;

    public EmailVerifyRequest(String deviceId, String email, String password, int opType, String verifyCode, String userId, String token, ActionType scene) {
        super(1, "/api/users/login/v2/email/verify");
        this.email = email;
        this.deviceId = deviceId;
        this.password = password;
        this.opType = opType;
        this.verifyCode = verifyCode;
        this.userId = userId;
        this.token = token;
        this.scene = scene;
    }

    @Override
    protected StringResult parseResponse(Context context, JSONObject jsonResponse) {
        final String ticket = jsonResponse.optString("ticket");
        return new StringResult(ticket);
    }

    @Override
    protected ArrayList<NameValuePair> buildParams(Context context) {
        final ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("email", email));
        params.add(new NameValuePair("verify_code", verifyCode));
        params.add(new NameValuePair("op_type", String.valueOf(opType)));
        // The password is sent only when opType is 1 and the password is non-empty; for example,
        // opType 2 never includes it.
        if (opType == 1 && !TextUtils.isEmpty(password)) {
            params.add(new NameValuePair("password", password));
        }

        // scene is optional; when set, the enum's scene string is sent.
        if (null != scene) {
            params.add(new NameValuePair("scene", scene.scene));
        }

        // user_id and token are added together, gated only on user_id being non-empty, so the
        // token is included whatever its own value is.
        if (!TextUtils.isEmpty(userId)) {
            params.add(new NameValuePair("user_id", userId));
            params.add(new NameValuePair("token", token));
        }

        return params;
    }
}
