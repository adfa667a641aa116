/*
 * Sends a user's birthday to the kid-protection endpoint and turns the response's user object into
 * MinorStatusInfo.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateBirthdayRequest extends ApiRequest2 {

    private String deviceId;
    private String userId;
    private String token;
    private String birthday;
    private String isoCode;
    private ActionType scene;

    public UpdateBirthdayRequest(ActionType actionType, String userId, String token, String birthday, String isoCode, String deviceId) {
        super(1, "/api/kid_protect/update_birthday");
        this.userId = userId;
        this.token = token;
        this.birthday = birthday;
        this.isoCode = isoCode;
        this.deviceId = deviceId;
        this.scene = actionType;
    }

    @Override
    protected MinorStatusInfo parseResponse(Context context, JSONObject response) {
        JSONObject user = response.optJSONObject("user");
        if (user != null) {
            return new MinorStatusInfo(
                    user.optString("id"),
                    user.optInt("minor_status", 300),
                    user.optString("iso_code", isoCode)
            );
        }
        return new MinorStatusInfo(userId, 300, isoCode);
    }

    @Override
    protected ArrayList<NameValuePair> buildParams(Context context) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("user_id", userId));
        params.add(new NameValuePair("token", token));
        // Omitted when isoCode is null or empty.
        if (!TextUtils.isEmpty(isoCode)) {
            params.add(new NameValuePair("iso_code", isoCode));
        }
        params.add(new NameValuePair("birthday", birthday));
        // Sends the action's current scene string, which setScene may have changed; omitted when
        // no action was given.
        if (scene != null) {
            params.add(new NameValuePair("scene", scene.scene));
        }
        return params;
    }

}
