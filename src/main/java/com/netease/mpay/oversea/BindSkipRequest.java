/*
 * Sends the bind-skip call for a pending login described by an AuthInfo and turns the JSON reply
 * into a LoginInfo2. The constructor copies the scene, device id and server token out of the
 * AuthInfo. buildParams then combines the device id, the AuthInfo's own items, the scene, the
 * origin user id and, for ticket binds, the stored bind ticket. parseResponse reads the "user"
 * object for ids, tokens, bound platforms and status flags, and tags the result with the
 * AuthInfo's channel.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindSkipRequest extends ApiRequest2 {

    /**
     * Must be non-null by the time parseResponse and the bind-ticket check in buildParams run,
     * because both read its fields directly.
     */
    protected AuthInfo loginData;

    private String deviceId;
    private ActionType scene;
    private String originUserId;

    public BindSkipRequest(String deviceId, AuthInfo loginData) {
        super(1, "/api/users/login/v2/nt_passport/bind/skip");
        this.loginData = loginData;
        // When loginData is null, all three derived fields stay null, deviceId included.
        if (loginData != null) {
            scene = loginData.loginType;
            this.deviceId = deviceId;
            // The pending login's server token is what gets sent as origin_user_id.
            originUserId = loginData.serverToken;
            Logger2.log("LoginQuest--> LoginData not null ");
        }
        Logger2.log("LoginQuest--> devid:" + this.deviceId);

    }

    @Override
    protected LoginInfo2 parseResponse(Context context, JSONObject object) throws JSONException {
        LoginInfo2 info = parseLoginUser(object);
        info.setState(loginData.channel);
        return info;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        params.add(new NameValuePair("device_id", deviceId));
        Logger2.log("LoginQuest--> devid:" + this.deviceId);
        if (loginData != null) {
            // Appended as-is after device_id, so the AuthInfo items come before scene,
            // origin_user_id and bind_ticket.
            params.addAll(loginData.items);
        }
        if (scene != null && !TextUtils.isEmpty(scene.scene)) {
            params.add(new NameValuePair("scene", scene.scene));
        }
        if (!TextUtils.isEmpty(originUserId)) {
            params.add(new NameValuePair("origin_user_id", originUserId));
        }
        // The ticket is read from the shared account store when the parameters are built, not when
        // the request is constructed.
        String ticket = SdkContext.getUserStore().getAccountStore().getBindTicket();
        // The ticket is sent only for ticket-bind logins, and only when one is stored.
        if (ActionType.BIND_WITH_TICKET == loginData.loginType && !TextUtils.isEmpty(ticket))
            params.add(new NameValuePair("bind_ticket", ticket));
        return params;
    }

    private static LoginInfo2 parseLoginUser(JSONObject loginUserObj) throws JSONException {
        JSONObject userObj = ApiRequest2.getJsonObject(loginUserObj, "user");
        JSONArray types = ApiRequest2.getJsonArray(userObj, "bound_account_types");

        ArrayList<LoginPlatform> platforms = new ArrayList<LoginPlatform>();
        // Clears any codes held on the shared UNKNOWN constant before this reply's types are
        // mapped.
        LoginPlatform.UNKNOWN.clearCodes();
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                LoginPlatform accountType = LoginPlatform.fromCode(types.getInt(i));
                // keep a single UNKNOWN entry, moved to the end
                if (LoginPlatform.UNKNOWN == accountType) {
                    platforms.remove(LoginPlatform.UNKNOWN);
                    platforms.add(accountType);
                } else
                    platforms.add(accountType);
            }
        }
        // The bound ids object is passed on as its raw JSON text, or as null when it is absent.
        JSONObject boundAccountIdsObj = optJsonObject(userObj, "bound_account_ids");
        String boundAccountIdsStr = null;
        if (boundAccountIdsObj != null)
            boundAccountIdsStr = boundAccountIdsObj.toString();
        String confirmMessage = loginUserObj.optString("confirm_message");

        int notify_guest_bind = userObj.optInt("notify_guest_bind", 0);
        int unknown_bind_guide = userObj.optInt("unknown_bind_guide", 0);
        // Either flag being set triggers the bind notice; for example 0 and 1 give 1.
        int bindNotice = Math.max(notify_guest_bind, unknown_bind_guide);

        int minor_status = userObj.optInt("minor_status", 0);
        // age_status defaults to 2 when missing, while the other status fields default to 0.
        int age_status = userObj.optInt("age_status", 2);
        int need_bind_email = userObj.optInt("need_bind_email", 0);
        int device_status = userObj.optInt("device_status", 0);
        String iso_code = userObj.optString("iso_code", "");
        String restoreTips = loginUserObj.optString("restore_tips");
        String login_action = loginUserObj.optString("login_action", null);
        // An explicit JSON null becomes "" instead of the text "null" that org.json's optString
        // returns for it.
        String security_email = userObj.isNull("security_email") ? "" : userObj.optString("security_email", "");

        // restore_tips is taken from the top-level object and attached through setChannelTag.
        return new LoginInfo2(ApiRequest2.optString(userObj, "id"), ApiRequest2.optString(userObj, "account"),
                ApiRequest2.optString(userObj, "login_token"), ApiRequest2.optString(userObj, "token"),
                security_email, confirmMessage, boundAccountIdsStr,
                bindNotice, platforms, ApiRequest2.getBoolean(userObj, "quick_login_enable"), minor_status, iso_code,
                age_status, need_bind_email, device_status, login_action).setChannelTag(restoreTips);
    }
}
