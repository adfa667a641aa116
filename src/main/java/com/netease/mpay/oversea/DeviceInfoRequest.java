package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class DeviceInfoRequest extends ApiRequest2 {

    private String deviceId;

    public DeviceInfoRequest(String deviceId) {
        super(1, "/api/devices/info");
        this.deviceId = deviceId;
    }

    @Override
    protected DeviceInfo2 parseResponse(Context context, JSONObject jobj) {
        DeviceInfo2 ret = new DeviceInfo2();
        JSONObject deviceInfo = optJsonObject(jobj, "device");
        ret.uuid = optString(deviceInfo, "uuid");
        String encKey = optString(deviceInfo, "enc_key");
        if (TextUtils.isEmpty(encKey)) {
            ret.encKey = "0".getBytes();
        } else {
            ret.encKey = DigestUtils.hexToBytes(encKey);
        }
        return ret;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        return params;
    }

}
