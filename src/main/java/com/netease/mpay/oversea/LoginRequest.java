/*
 * Builds a request to /api/users/user_link_account/query with type 1 passed to ApiRequest2. It
 * sends the device id, the auth code and the alias type's numeric code as name-value pairs, and
 * parses the reply's user_ls array into a list of id strings.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks which accounts a link account (its platform's auth code and alias type) can restore; the
 * answer is their user ids (user_ls), the options LinkRestoreHandler restores from.
 */
public class LoginRequest extends ApiRequest2 {
    private final String deviceId;
    private final String authCode;
    private final LoginPlatform aliasType;

    public LoginRequest(String deviceId, String authCode, LoginPlatform aliasType) {
        super(1, "/api/users/user_link_account/query");
        this.deviceId = deviceId;
        this.authCode = authCode;
        this.aliasType = aliasType;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("auth_code", authCode));
        // aliasType must not be null. Its getCode() is sent as a decimal string.
        params.add(new NameValuePair("alias_type", String.valueOf(aliasType.getCode())));
        return params;
    }

    @Override
    protected ArrayList parseResponse(Context context, JSONObject resp) {
        // Entries that are not objects or have no "id" are skipped, and a missing user_ls gives an
        // empty list, not null. For example, [{"id":"a"},{},{"id":"b"}] gives ["a","b"].
        ArrayList userIds = new ArrayList();
        JSONArray users = getJsonArray(resp, "user_ls");
        if (users != null) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                if (user != null && user.has("id")) {
                    userIds.add(user.optString("id"));
                }
            }
        }
        return userIds;
    }
}
