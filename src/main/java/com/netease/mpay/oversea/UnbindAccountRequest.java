/*
 * API request that unbinds one account type from a user. buildParams sends the device ID, token,
 * user ID and type, and parseResponse turns the returned "user" object into an AccountsInfo. That
 * result holds the account name, the bound account IDs as a JSON string, and the bound platforms
 * the response lists.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnbindAccountRequest extends ApiRequest2 {

    public UnbindAccountRequest(String deviceId, String userId, String token, int type) {
        super(1, "/api/users/unbind");

        this.userId = userId;
        this.token = token;
        this.type = type;
        this.deviceId = deviceId;
    }

    private String userId;
    private String token;
    private int type;
    private String deviceId;

    @Override
    protected AccountsInfo parseResponse(Context context, JSONObject response) throws JSONException {
        JSONObject user = getJsonObject(response, "user");
        
        JSONArray types = getJsonArray(user, "bound_account_types");
        ArrayList<LoginPlatform> loginTypes = new ArrayList<LoginPlatform>();
        // UNKNOWN is a single shared enum constant, so its stored codes are cleared before each
        // response is parsed.
        LoginPlatform.UNKNOWN.clearCodes();
        if(null != types) {
            // Known platforms keep their response order. For example, codes a, 1, b, where a and b
            // both map to UNKNOWN, give [fromCode(1), UNKNOWN].
            for (int i = 0; i < types.length(); i++) {
                int type = types.getInt(i);
                LoginPlatform t = LoginPlatform.fromCode(type);
                if(LoginPlatform.UNKNOWN == t) {
                    // keep at most one UNKNOWN entry, moved to the end
                    loginTypes.remove(t);
                    loginTypes.add(t);
                }
                else{
                    loginTypes.add(t);
                }
            }
        }
        JSONObject jsonIds = optJsonObject(user, "bound_account_ids");
        // bound_account_ids is optional; when it is absent, null is passed instead of a JSON
        // string.
        String boundIds = jsonIds != null ? jsonIds.toString() : null;

        return new AccountsInfo(
                optString(user, "account"),
                boundIds,
                loginTypes);
    }

    @Override
    protected ArrayList<NameValue> buildParams(Context context) {
        ArrayList<NameValue> ret = new ArrayList<NameValue>();
        ret.add(new NameValuePair("device_id", deviceId));
        ret.add(new NameValuePair("token", token));
        ret.add(new NameValuePair("user_id", userId));
        // The type is sent as its decimal string, e.g. 3 becomes "3".
        ret.add(new NameValuePair("type", type + ""));
        return ret;
    }

}
