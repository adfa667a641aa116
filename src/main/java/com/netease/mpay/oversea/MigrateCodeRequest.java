/*
 * Builds a URL for the migrate-code login instead of sending a request. buildMigrateUrl returns
 * null for a null context or an empty user id, device id or base URL. Otherwise appendQuery merges
 * this request's parameters with the common ones for the user and encodes them as a query string
 * after "?". The only request-specific parameter is device_id.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class MigrateCodeRequest extends ApiRequest2 {
    private Context context;
    private String deviceId;
    private String userId;

    public MigrateCodeRequest(Context context, String userId, String deviceId) {
        super(1, "user_center/migrate_code/login");
        this.context = context;
        this.deviceId = deviceId;
        this.userId = userId;
    }

    public static String buildMigrateUrl(Context context, String userId, String deviceId, String baseUrl) {
        if (null == context || TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        return new MigrateCodeRequest(context, userId, deviceId).appendQuery(baseUrl);
    }

    public String appendQuery(String baseUrl) {
        final ArrayList<NameValuePair> commonParams = getCommonParams(this.context, userId);
        final ArrayList<NameValuePair> params = getParams(this.context);
        // Common parameters are appended after the request's own list, and only when both lists
        // are non-null; an empty encoded query returns null rather than a URL ending in "?".
        if (null != params && null != commonParams) {
            params.addAll(commonParams);
        }
        final String query = ParamEncoder.buildQuery(params);

        if (TextUtils.isEmpty(query)) {
            return null;
        }
        return baseUrl + "?" + query;
    }

    @Override
    protected ArrayList<NameValuePair> buildParams(Context context) {
        final ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new NameValuePair("device_id", deviceId));

        return params;
    }
}
