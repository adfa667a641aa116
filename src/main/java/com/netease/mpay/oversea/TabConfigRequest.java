/*
 * Fetches the user-centre tab configuration with method 0 and turns the "user_center" object into
 * a LoginConfig. The config gets that object's disable_logo flag and one tab per parsed "tab"
 * entry. The parameters report the device, optional user credentials, a region tag, storage
 * writability and CMP support.
 */
package com.netease.mpay.oversea;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心业务配置接口请求
 *
 */
public class TabConfigRequest extends ApiRequest2 {
    /**
     * 设备id
     */
    String deviceId;

    private final LoginInfo account;

    /**
     * 构造方法
     */
    public TabConfigRequest(String deviceId, LoginInfo account) {
        super(0, "/api/games/user_center/tab_config");
        this.deviceId = deviceId;
        this.account = account;
    }

    @Override
    protected LoginConfig parseResponse(Context context, JSONObject obj) throws JSONException {
        // getJSONObject throws JSONException when "user_center" is missing or is not an object, so
        // parsing ends with an exception rather than an empty config.
        JSONObject userCenterObject = obj.getJSONObject("user_center");
        JSONArray tabArray = null;
        if(userCenterObject != null) {
            tabArray = userCenterObject.optJSONArray("tab");
        }
        LoginConfig loginConfig = new LoginConfig();
        if (userCenterObject != null) {
            loginConfig.disableLogo = userCenterObject.optBoolean("disable_logo", false);
        }
        if(tabArray != null) {
            for (int i = 0; i < tabArray.length(); ++i) {
                EntranceItem e= EntranceItem.parse("", tabArray.getJSONObject(i), loginConfig.entrances);
                if (e != null) {
                    // Each parsed entry's key becomes its group before it is added as a tab;
                    // entries for which EntranceItem.parse returns null are skipped.
                    e.entranceGroup = e.key;
                    loginConfig.addTab(e.entranceGroup);
                }
            }
        }
        return loginConfig;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();
        // flag is true when there is no account or the account has no minor check. writable is "1"
        // only when storage permission is granted, an account exists and flag holds; an account
        // with hasMinorCheck true therefore sends "0".
        boolean flag = account == null || account != null && !account.hasMinorCheck();
        final String writable = SdkUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && account != null && flag ? "1" : "0";
        params.add(new NameValuePair("writable", writable));
        params.add(new NameValuePair("device_id", deviceId));
        if(account != null && !TextUtils.isEmpty(account.uid) && !TextUtils.isEmpty(account.token)) {
            params.add(new NameValuePair("user_id", account.uid));
            params.add(new NameValuePair("token", account.token));
        }
        if (!TextUtils.isEmpty(SdkContext.getInstance().getUserTag())) {
            params.add(new NameValuePair("aas_hostid_region", SdkContext.getInstance().getUserTag()));
        }
        String needCmp = LoginAvailability.isCmpSupported() ? "1" : "0";
        params.add(new NameValuePair("need_cmp", needCmp));
        return params;
    }

}
