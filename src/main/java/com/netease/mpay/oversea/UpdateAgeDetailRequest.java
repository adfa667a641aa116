/*
 * Sends a user's age-detail choice to the kid-protect age-detail endpoint and turns the reply into
 * a MinorStatusInfo. buildParams builds the form fields from the values given to the constructor.
 * parseResponse reads the returned user object and falls back to the request's own user id and iso
 * code when that object or its iso_code is absent.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateAgeDetailRequest extends ApiRequest2{

    private String deviceId;
    private String ageDetailKey;
    private String userId;
    private String token;
    private String isoCode;
    private ActionType scene;

    public UpdateAgeDetailRequest(ActionType scene, String userId, String token, String ageDetailKey, String isoCode, String deviceId) {
        super(1, "/api/kid_protect/update_age_detail");
        this.userId = userId;
        this.token = token;
        this.ageDetailKey = ageDetailKey;
        this.isoCode = isoCode;
        this.deviceId = deviceId;
        this.scene = scene;
    }

    @Override
    protected MinorStatusInfo parseResponse(Context context, JSONObject root) {
        JSONObject object = root.optJSONObject("user");
        if (object != null){
            String uid = object.optString("id");
            // A missing minor_status becomes 300, the same value used when no user object comes
            // back.
            int minorStatus = object.optInt("minor_status", 300);
            String isoCode = object.optString("iso_code",this.isoCode);
            return new MinorStatusInfo(uid,minorStatus,isoCode);
        } else {
            // With no user object, the result reuses the request's user id and iso code with minor
            // status 300.
            return new MinorStatusInfo(userId,300,isoCode);
        }
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList list = new ArrayList();
        list.add(new NameValuePair("device_id",deviceId));
        list.add(new NameValuePair("user_id",userId));
        list.add(new NameValuePair("token",token));
        // iso_code is sent only when non-empty, and scene only when one was given.
        if (!TextUtils.isEmpty(isoCode)){
            list.add(new NameValuePair("iso_code",isoCode));
        }
        list.add(new NameValuePair("age_detail_key",ageDetailKey));
        if (scene != null){
            list.add(new NameValuePair("scene",scene.scene));
        }
        return list;
    }
}
