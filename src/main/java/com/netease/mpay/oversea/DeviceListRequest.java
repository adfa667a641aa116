/*
 * Sends the SecureBundle's userId as device_id and turns the reply's data object into an
 * ExtraRecord. The record holds a guest account name, the last login type, and a login list
 * decrypted with the bundle's encKey. buildParams supplies the single parameter and parseResponse
 * reads the reply.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListRequest extends ApiRequest2 {
    private SecureBundle config;

    public DeviceListRequest(SecureBundle config) {
        super(1, "/api/devices/dary");
        this.config = config;
    }

    @Override
    protected ExtraRecord parseResponse(Context context,JSONObject resp) {
        if (shouldSkipRequest()) {
            resp = new JSONObject();
        }

        ExtraRecord result = new ExtraRecord();
        JSONObject data = optJsonObject(resp, "data");
        result.name = optString(data, "guest_account");
        result.type = optIntOrDefault(data, "last_login_type", -1);
        // A missing type (-1) together with a non-empty guest name is treated as a guest login.
        if (result.type == -1 && !TextUtils.isEmpty(result.name)) {
            result.type = LoginPlatform.GUEST.getCode();
        }
        // account_list arrives as hex. It is turned into bytes and decrypted with encKey. A null
        // result, or a failure parsing the JSON list, leaves extra unset; parse failures are
        // logged.
        byte[] loginInfo = AccountCrypto.decrypt(DigestUtils.hexToBytes(optString(data, "account_list")), config.encKey);
        if (loginInfo != null) {
            try {
                result.extra = ExLoginData.of(LoginInfoUtil.parseLoginList(new JSONArray(new String(loginInfo))));
            } catch (Exception e) {
                Logger2.log(e);
            }
        }


        return result;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", config.userId));
        return params;
    }

    @Override
    protected boolean shouldSkipRequest() {
        return false;
    }
}
