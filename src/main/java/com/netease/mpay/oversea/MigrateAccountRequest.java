/*
 * Builds the migrate-account login request from a device id and ticket, and turns the reply into a
 * LoginInfo2 tagged with the credentials' channel name.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrateAccountRequest extends ApiRequest2 {

    protected String deviceId;
    protected String ticket;
    protected AuthInfo credentials;

    public MigrateAccountRequest(String deviceId, String ticket, AuthInfo credentials) {
        super(1, "/api/users/login/v2/pn/migrate_account");
        this.deviceId = deviceId;
        this.ticket = ticket;
        this.credentials = credentials;
    }

    @Override
    protected LoginInfo2 parseResponse(Context context, JSONObject jobj) throws JSONException {
        LoginInfo2 login = LoginQuest.parseUserInfo(jobj);
        // Requires credentials and its channel to be non-null, or parsing the reply throws
        // NullPointerException.
        login.setChannelTag(credentials.channel.getTypeName());
        return login;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        // Only the device id and ticket are sent; the credentials are used only to tag the parsed
        // login.
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("ticket", ticket));
        return params;
    }
}
