/*
 * Asks the guest guidance endpoint whether migration guidance is needed for a device and an
 * account. It sends device_id and account and returns the response's "needed" flag wrapped in a
 * BooleanResult.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class MigrateGuidanceQuest extends ApiRequest2 {
    String deviceId;
    String account;
    public MigrateGuidanceQuest(String deviceId, String account) {
            super(0, "/api/users/migrate/client/guest_guidance");
            this.deviceId = deviceId;
            this.account = account;
        }

    @Override
    protected BooleanResult parseResponse(Context context, JSONObject resp) {
        boolean needed = getBoolean(resp, "needed");
        return new BooleanResult(needed);
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("account", account));
        return params;
    }
}
