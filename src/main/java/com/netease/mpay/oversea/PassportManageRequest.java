/*
 * Builds a passport-management URL instead of sending a request. The static helper checks its
 * inputs and creates a throwaway request. buildUrl then appends the request's own parameters,
 * followed by the common client parameters, as a query string on the caller's base URL.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class PassportManageRequest extends ApiRequest2 {
    private Context context;
    private String clientId, deviceId;
    private String userId;
    private String token;

    public PassportManageRequest(Context context, String clientId, String deviceId, String userId, String token) {
        // The path given here is not used by buildUrl, which takes its base URL from the caller.
        super(0, "user_center/passport_manage");
        this.context = context;
        this.deviceId = deviceId;
        this.clientId = clientId;
        this.userId = userId;
        this.token = token;
    }

    public static String buildPassportManageUrl(Context context, String clientId, String deviceId, String url, String userId, String token) {
        // Only context, clientId, deviceId and url are checked; userId and token may be empty.
        if (context == null || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(url))
            return null;
        PassportManageRequest request = new PassportManageRequest(context, clientId, deviceId, userId, token);
        return request.buildUrl(url);
    }

    public String buildUrl(String url) {
        ArrayList commonParams = getCommonParams(context, clientId);
        ArrayList params = getParams(context);
        // If either list is null, the common parameters are not merged; an empty query makes the
        // whole result null.
        if (null != params && null != commonParams)
            params.addAll(commonParams);
        String query = ParamEncoder.buildQuery(params);
        if (TextUtils.isEmpty(query))
            return null;
        return url + "?" + query;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("user_id", userId));
        params.add(new NameValuePair("package_name", context.getPackageName()));
        params.add(new NameValuePair("token", token));

        return params;
    }
}
