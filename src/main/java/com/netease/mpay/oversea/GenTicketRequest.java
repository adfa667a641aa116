/*
 * Builds a request to /api/users/verify/gen_ticket_by_token that exchanges a device id, user id,
 * token and platform for a login ticket. The constructor fixes the path and stores the four
 * values, buildParams sends them as name-value pairs in that order, and parseResponse turns the
 * JSON reply into a TicketResult.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class GenTicketRequest extends ApiRequest2 {
    private final String deviceId;
    private final String userId;
    private final String token;
    private final String platform;

    public GenTicketRequest(String deviceId, String userId, String token, String platform) {
        super(1, "/api/users/verify/gen_ticket_by_token");
        
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.platform = platform;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("user_id", userId));
        params.add(new NameValuePair("token", token));
        params.add(new NameValuePair("platform", platform));
        return params;
    }

    @Override
    protected TicketResult parseResponse(Context context, JSONObject response) {
        // A missing user field gives userId 0 instead of failing, so a ticket is still returned.
        int userId = optIntOrDefault(response, "user", 0);
        String ticket = optString(response, "ticket");
        return new TicketResult(userId, ticket);
    }
}
