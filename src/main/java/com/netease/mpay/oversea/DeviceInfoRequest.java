/*
 * Asks the server for information about one device id and turns the reply's device object into a
 * NamedBytes that pairs its uuid with the decoded key bytes.
 */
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
    protected NamedBytes parseResponse(Context context, JSONObject jobj) {
        JSONObject deviceInfo = optJsonObject(jobj, "device");
        String encKey = optString(deviceInfo, "enc_key");
        // A missing or empty enc_key becomes the bytes of "0", the marker that
        // SecureBundle.isUnencrypted treats as unencrypted; otherwise the hex text is decoded into
        // raw bytes.
        return new NamedBytes(optString(deviceInfo, "uuid"), TextUtils.isEmpty(encKey) ? "0".getBytes() : DigestUtils.hexToBytes(encKey));
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();
        // The device id is the only parameter sent.
        params.add(new NameValuePair("device_id", deviceId));
        return params;
    }

}
