/*
 * Sends a user's device id, user id, token and role id, plus optional role info, to the roles path
 * and returns the role fields from the reply as a string map. The reply's role field holds a JSON
 * object encoded as a string, so parseResponse decodes it a second time.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserRolesRequest extends ApiRequest2 {

     String deviceId;
     String userId;
     String token;
     String roleId;
     String roleInfo;

    public UserRolesRequest(String deviceId, String userId, String token, String roleId, String roleInfo) {
        super(1, "/api/users/roles");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.roleId = roleId;
        this.roleInfo = roleInfo;
    }

    @Override
    protected MapResult parseResponse(Context context, JSONObject target) throws JSONException {
        HashMap<String, String> result = new HashMap<String, String>();
        JSONObject json = (JSONObject) new JSONTokener(getString(target, "role")).nextValue();
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            result.put(key, optString(json, key));
        }
        return new MapResult(result);
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("user_id", userId));
        params.add(new NameValuePair("token", token));
        params.add(new NameValuePair("role_id", roleId));
        // role_info is left out when null; the other four are always added as given.
        if (roleInfo != null) {
            params.add(new NameValuePair("role_info", roleInfo));
        }
        return params;
    }
}
