/*
 * Builds the parameters for uploading a device's account list to /api/devices/daud with request
 * method 1, taking the device id and key from a SecureBundle.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

public class DeviceAccountUploadRequest extends ApiRequest2 {

    private final SecureBundle config;
    private final ExLoginData loginInfo;

    public DeviceAccountUploadRequest(SecureBundle config, ExLoginData loginInfo) {
        super(1, "/api/devices/daud");
        this.config = config;
        this.loginInfo = loginInfo;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();

        // device_id is filled from the bundle's userId field.
        params.add(new NameValuePair("device_id", config.userId));
        params.add(new NameValuePair("ext_ci", SdkContext.getInstance().getActivityHelper().getExtCi()));
        params.add(new NameValuePair("ci_code", SdkContext.getInstance().getActivityHelper().getCiCode()));

        // the account list is encrypted with the device key
        byte[] bytes = LoginInfoUtil.exLoginInfos2JSONArray(loginInfo.exLoginInfos).toString().getBytes();
        byte[] encrypted = AccountCrypto.encrypt(bytes, config.encKey);

        // Hex encoding turns the binary ciphertext into text so it can go out as an ordinary form
        // value.
        params.add(new NameValuePair("account_list", DigestUtils.bytesToHex(encrypted)));

        return params;
    }
}
