/*
 * Builds the guest-generate-code API request from a device id, account and password, and reads the
 * migrate_code field of the reply into a StringResult.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class GuestMigrateCodeRequest extends ApiRequest2 {

    String deviceId;
    String account;
    String password;

    public GuestMigrateCodeRequest(String deviceId, String account, String password) {
        super(1, "/api/users/migrate/v2/guest_generate_code");
        this.deviceId = deviceId;
        this.account = account;
        this.password = password;
    }

    @Override
    protected StringResult parseResponse(Context context, JSONObject jobj) {
        String code = optString(jobj, "migrate_code");
        return new StringResult(code);
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("account", account));
        // The password is sent as the hex text of its MD5 digest, not as entered. A null password
        // throws NullPointerException here, when the parameters are built.
        String encryptedPassword = DigestUtils.bytesToHex(DigestUtils.md5(password.getBytes()));
        params.add(new NameValuePair("passwd", encryptedPassword));
        return params;
    }
}
