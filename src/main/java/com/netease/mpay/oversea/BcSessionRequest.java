/*
 * Builds the form parameters for a request that sends a device id plus a JSON array of bc uid and
 * session pairs. It turns the user_ls array of the reply into an AccountInfoList.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用 bc_session 登录，返回账号列表
 */
public class BcSessionRequest extends ApiRequest2 {

    private String deviceId;
    private List bcSessions;

    public BcSessionRequest(String deviceId, List bcSessions) {
        super(1, "/api/users/login/v2/bc_session");
        this.deviceId = deviceId;
        this.bcSessions = bcSessions;

    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();

        params.add(new NameValuePair("device_id", deviceId));
        // Each BcSession becomes an object with bc_uid and bc_session, so two sessions give a
        // two-element array.
        JSONArray sessionLs = new JSONArray();
        // A failure here, including a null bcSessions list, is logged, and bc_data still carries
        // the entries added before it; with null the value is an empty array.
        try {
            for (Object bcSession : bcSessions) {
                BcSession session = (BcSession) bcSession;
                JSONObject info = new JSONObject();
                info.put("bc_uid", session.uid);
                info.put("bc_session", session.session);
                sessionLs.put(info);
            }
        } catch (Exception e) {
            Logger2.log(e);
        }
        // The whole array goes as one JSON string in a single form field.
        params.add(new NameValuePair("bc_data", sessionLs.toString()));

        return params;
    }

    @Override
    protected AccountInfoList parseResponse(Context context, JSONObject jsonObject) throws JSONException {
        if (shouldSkipRequest()) {
            jsonObject = new JSONObject("{\n" +
                    "    \"alert_type\": 0,\n" +
                    "    \"code\": 0,\n" +
                    "    \"msg\": \"ok\",\n" +
                    "    \"user_ls\": [\n" +
                    "        {\n" +
                    "            \"account\": \"bc|0123456789abcdef0123456789abcdef-0123456789abcdef\",\n" +
                    "            \"age_status\": 2,\n" +
                    "            \"bound_account_ids\": {\n" +
                    "                \"1\": [\n" +
                    "                    \"bc|0123456789abcdef0123456789abcdef\"\n" +
                    "                ]\n" +
                    "            },\n" +
                    "            \"bound_account_types\": [\n" +
                    "                1\n" +
                    "            ],\n" +
                    "            \"id\": \"100000001\",\n" +
                    "            \"login_token\": \"<LOGIN_TOKEN>\",\n" +
                    "            \"minor_status\": 102,\n" +
                    "            \"need_bind_email\": 0,\n" +
                    "            \"quick_login_enable\": true,\n" +
                    "            \"token\": \"<SDK_TOKEN>\"\n" +
                    "        }\n" +
                    "    ]\n" +
                    "}");
        }
        // Only user_ls is passed on; top-level fields such as code and msg are not read here.
        return new AccountInfoList(getJsonArray(jsonObject, "user_ls"));
    }

    @Override
    protected boolean shouldSkipRequest() {
        return false;
    }
}
