/*
 * Requests the signed-in user's profile with device id, user id and token, and parses bound
 * accounts, security email and link status into a UserInfoResult. withAuth can add auth fields
 * from a LinkAccount, and it must be called before the params are built for those fields to be
 * sent.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoRequest extends ApiRequest2 {
    String deviceId;
    String userId;
    String token;
    boolean hasAuth = false;
    String authCode;
    int aliasType;
    String playerId;

    public UserInfoRequest(String deviceId, String userId, String token) {
        super(0, "/api/games/user/info");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
    }

    /**
     * Passing null turns auth off again; a non-null account sends its phone as auth_code, its
     * login type code as alias_type and its userId as player_id.
     */
    public UserInfoRequest withAuth(LinkAccount accountInfo) {
        if(accountInfo != null) {
            hasAuth = true;
            authCode = accountInfo.phone;
            aliasType = accountInfo.loginType.getCode();
            playerId = accountInfo.userId;
        } else {
            hasAuth = false;
        }
        return this;
    }

    @Override
    protected UserInfoResult parseResponse(Context baseContext, JSONObject responseObj) throws JSONException {
        JSONObject userObj = responseObj.optJSONObject("user");
        JSONObject boundUser = userObj != null ? userObj.optJSONObject("bound_accounts") : null;
        JSONObject adjustedJson = new JSONObject();
        UserInfoResult result = new UserInfoResult();
        // A missing user, a missing field and a JSON null all give an empty security email rather
        // than null.
        if(userObj != null && !userObj.isNull("security_email")) {
            result.securityEmail = userObj.optString("security_email", "");
        } else {
            result.securityEmail = "";
        }
        JSONObject linkJson = userObj != null ? userObj.optJSONObject("link_account_info") : null;
        if(linkJson != null) {
            // Status defaults to -1 when absent; linkAccountStatus stays null when there is no
            // link_account_info.
            int status = linkJson.optInt("status", -1);
            String msg = linkJson.optString("msg");
            result.linkAccountStatus = new UserInfoResult.LinkAccountStatus(status, msg);
        }

        if(boundUser != null) {
            // Keys of bound_accounts are numeric channel ids; keys that don't parse as an int are
            // skipped.
            Iterator<String> iter = boundUser.keys();
            while(iter.hasNext()) {
                int channelId;
                String key = iter.next();
                try {
                    channelId = Integer.parseInt(key);
                } catch (Throwable thr) {
                    continue;
                }

                JSONObject channelJson = boundUser.optJSONObject(key);
                // A channel with no object still gets a bound entry, with a null nickname, no
                // email check and passport type 0.
                String nickname = channelJson != null ? channelJson.optString("nickname") : null;
                boolean emailVerified = channelJson != null && channelJson.optInt("email_verified", 0) != 0;
                int passportType = channelJson != null ? channelJson.optInt("passport_type", 0) : 0;
                JSONArray accountIdsJson = channelJson != null ? channelJson.optJSONArray("ids") : null;
                if(accountIdsJson != null) {
                    // adjustedJson keeps every channel's ids seen so far, so each addBoundAccount
                    // call gets the cumulative JSON; e.g. channels "1" then "3" pass {"1":[...]}
                    // and then {"1":[...],"3":[...]}.
                    adjustedJson.put(key, accountIdsJson);
                    for(int i = 0; i < accountIdsJson.length(); ++i) {
                        // Ids from all channels go into one flat list, in key iteration order.
                        result.accountIds.add(accountIdsJson.getString(i));
                    }
                }
                result.addBoundAccount(LoginPlatform.fromCode(channelId), adjustedJson.toString(),
                        new UserInfoResult.BoundAccountInfo(nickname, emailVerified, passportType));
            }
        }
        return result;
    }

    @Override
    protected ArrayList<NameValuePair> buildParams(Context baseContext) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("user_id", userId));
        params.add(new NameValuePair("token", token));

        // Auth fields are sent only after withAuth has received a non-null account.
        if(hasAuth) {
            params.add(new NameValuePair("alias_type", String.valueOf(aliasType)));
            params.add(new NameValuePair("auth_code", authCode));
            params.add(new NameValuePair("player_id", playerId));
        }
        return params;
    }

}
