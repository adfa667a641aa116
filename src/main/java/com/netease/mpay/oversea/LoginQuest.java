/*
 * Builds the login or bind request for one auth channel and parses the user the server returns.
 * The constructor copies the secret, key, login type and server token out of an AuthInfo.
 * buildParams turns them, together with the AuthInfo's own pairs, into form parameters.
 * parseUserInfo maps the response to a LoginInfo2. It serves both live responses through
 * parseResponse, which also tags the channel, and stored JSON strings through parse.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginQuest extends ApiRequest2 {
    private String deviceId;
    private String originUserId;
    protected AuthInfo loginData;
    private String token;
    private String userId;
    private ActionType loginScene;

    protected LoginQuest(int type, String path) {
        super(type, path);

    }


    public LoginQuest(String deviceId, AuthInfo loginData) {
        // The request path comes from the auth data's channel, or is empty when there is no auth
        // data.
        this(deviceId,loginData,  loginData != null ? loginData.channel.getPath() : "");
    }

    public LoginQuest(String deviceId, AuthInfo loginData, String path) {
        super(1, TextUtils.isEmpty(path) ? "" : path);
        this.loginData = loginData;
        // deviceId and the credential fields are set only when loginData is non-null; without it,
        // device_id is sent with a null value and the other optional parameters are skipped.
        if (loginData != null) {
            token = loginData.userSecret;
            userId = loginData.userKey;
            loginScene = loginData.loginType;
            this.deviceId = deviceId;
            this.originUserId = loginData.serverToken;
            Logger2.log("LoginQuest--> LoginData not null ");
        }
        Logger2.log("LoginQuest--> devid:" + this.deviceId);
    }

    public static LoginInfo2 parseUserInfo(JSONObject resp) throws JSONException {
        JSONObject jsonUserInfo = getJsonObject(resp, "user");
        JSONArray jsonBoundTypes = getJsonArray(jsonUserInfo, "bound_account_types");
        ArrayList<LoginPlatform> boundAccountTypes = new ArrayList<LoginPlatform>();
        LoginPlatform.UNKNOWN.clearCodes();
        if (null != jsonBoundTypes) {
            for (int i = 0; i < jsonBoundTypes.length(); i++) {
                LoginPlatform platform = LoginPlatform.fromCode(jsonBoundTypes.getInt(i));
                // Unknown codes collapse into a single UNKNOWN entry that is moved to the end:
                // codes [unknown, A, unknown] give [A, UNKNOWN].
                if (LoginPlatform.UNKNOWN == platform) {
                    boundAccountTypes.remove(LoginPlatform.UNKNOWN);
                    boundAccountTypes.add(LoginPlatform.UNKNOWN);
                } else {
                    boundAccountTypes.add(platform);
                }
            }
        }

        JSONObject boundKeys = optJsonObject(jsonUserInfo, "bound_account_ids");

        String strBoundKeys = null;
        if (boundKeys != null) {
            strBoundKeys = boundKeys.toString();
        }

        // confirm_message and restore_tips are read from the top-level response, and every other
        // field from the nested user object.
        String confirmMsg = resp.optString("confirm_message");
        int unbinded_guild_type = jsonUserInfo.optInt("notify_guest_bind", 0);
        int unknown_bind_guide = jsonUserInfo.optInt("unknown_bind_guide",0);
        int minor_status =jsonUserInfo.optInt("minor_status",0);
        // A missing age_status defaults to 2, while the other status flags default to 0.
        int age_status=jsonUserInfo.optInt("age_status",2);

        int need_bind_email=jsonUserInfo.optInt("need_bind_email",0);
        int device_status=jsonUserInfo.optInt("device_status",0);
        String iosCode = jsonUserInfo.optString("iso_code","");
        String channelTag = resp.optString("restore_tips");

        // A missing login_action yields null, not an empty string.
        String loginAction = jsonUserInfo.optString("login_action", null);

        String securityEmail = "";
        // The isNull check keeps an explicit JSON null from becoming the text "null"; a missing or
        // null value both give "".
        if(!jsonUserInfo.isNull("security_email")){
            securityEmail = jsonUserInfo.optString("security_email","");
        }

        // The bind guide value is the larger of notify_guest_bind and unknown_bind_guide; for
        // example, 0 and 2 give 2.
        return new LoginInfo2(
                optString(jsonUserInfo, "id"),
                optString(jsonUserInfo, "account"),
                optString(jsonUserInfo, "login_token"),
                optString(jsonUserInfo, "token"),
                securityEmail,
                confirmMsg,
                strBoundKeys,
                Math.max(unbinded_guild_type,unknown_bind_guide),
                boundAccountTypes,
                getBoolean(jsonUserInfo,"quick_login_enable"),minor_status,iosCode,age_status,need_bind_email,device_status,loginAction).setChannelTag(channelTag);

    }

    public static LoginInfo2 parse(String s) {
        // Empty input and a JSONException both return null.
        if (TextUtils.isEmpty(s)) {
            return null;
        }

        try {
            JSONObject retInfo = (JSONObject) new JSONTokener(s).nextValue();
            return parseUserInfo(retInfo);
        } catch (JSONException e) {
            Logger2.log(e);
            return null;
        }
    }

    @Override
    protected LoginInfo2 parseResponse(Context context, JSONObject resp) throws JSONException {
        LoginInfo2 user = parseUserInfo(resp);
        // Live responses are tagged with the request's channel, which parse leaves unset.
        user.setState(loginData.channel);
        return user;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        // Parameters go out in this order: device_id, the auth pairs, bind credentials, scene,
        // origin_user_id, game_iso_code, then iso_code and birthday.
        ArrayList params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("device_id", deviceId));
        Logger2.log("LoginQuest--> devid:" + deviceId);

        if (loginData != null) {
            List<NameValuePair> authPairArray = loginData.items;
            params.addAll(authPairArray);
        }

        // Bind credentials are sent only for bind actions that have both a key and a secret; the
        // passport-update channel names them user_id and token, and every other channel uses
        // bind_user_id and bind_user_token.
        if (ActionType.isBindAction(loginScene) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
            if (loginData != null && LoginPlatform.NT_PASSPORT_UPDATE == loginData.channel) {
                params.add(new NameValuePair("user_id", userId));
                params.add(new NameValuePair("token", token));
            } else {
                params.add(new NameValuePair("bind_user_id", userId));
                params.add(new NameValuePair("bind_user_token", token));
            }
        }

        if (loginScene != null && !TextUtils.isEmpty(loginScene.scene)) {
            params.add(new NameValuePair("scene", loginScene.scene));
        }

        if (!TextUtils.isEmpty(originUserId)) {
            params.add(new NameValuePair("origin_user_id", originUserId));
        }

        String gameIsoCode = SdkContext.getSettings().getGameIsoCode();
        if (!TextUtils.isEmpty(gameIsoCode)){
            params.add(new NameValuePair("game_iso_code", gameIsoCode));
        }
        // Both title and subtitle must be non-empty; the subtitle is sent as iso_code and the
        // title as birthday.
        if (loginData!= null && !TextUtils.isEmpty(loginData.title) && !TextUtils.isEmpty(loginData.subtitle)){
            params.add(new NameValuePair("iso_code", loginData.subtitle));
            params.add(new NameValuePair("birthday", loginData.title));
        }

        return params;
    }
}
