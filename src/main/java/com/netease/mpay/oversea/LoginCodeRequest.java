/*
 * Asks the server to generate a login code for a given platform and device, and returns the code
 * and its login URL as an AccountCredential. buildParams sends the device id, package name and the
 * platform's numeric code. It adds "code_mode" when the user store reports that platform as
 * single-channel, then adds the scene and, for ticket binds, the stored bind ticket.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class LoginCodeRequest extends ApiRequest2 {
    String deviceId;
    LoginPlatform accountType;
    ActionType scene;

    public LoginCodeRequest(String deviceId, LoginPlatform accountType, ActionType scene) {
        super(1, "/api/users/login/v2/login_code/generate");
        this.deviceId = deviceId;
        this.accountType = accountType;
        this.scene = scene;
    }

    @Override
    protected AccountCredential parseResponse(Context context, JSONObject object) {
        String loginCode = ApiRequest2.optString(object, "login_code");
        String loginUrl = ApiRequest2.optString(object, "login_url");
        return new AccountCredential(loginCode, loginUrl);
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("package_name", context.getPackageName()));
        // accountType must be non-null, because its code is read unconditionally.
        params.add(new NameValuePair("account_type", "" + accountType.getCode()));
        if(SdkContext.getUserStore().isChannelSingle(accountType))
            params.add(new NameValuePair("code_mode","query_for_client"));
        if (scene != null)
            params.add(new NameValuePair("scene", scene.scene));

        String ticket = SdkContext.getUserStore().getAccountStore().getBindTicket();
        // The ticket goes out only when the scene is a ticket bind and a ticket is stored.
        if (ActionType.BIND_WITH_TICKET == scene && !TextUtils.isEmpty(ticket))
            params.add(new NameValuePair("bind_ticket", ticket));
        return params;
    }
}
