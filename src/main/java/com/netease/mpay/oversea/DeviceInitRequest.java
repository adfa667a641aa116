/*
 * Sends the device info to /api/devices through ApiRequest2. The "device" object of the answer
 * becomes a NamedBytes holding the device id and the key bytes.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/** Registers the device with the account server: the answer's device id and its encryption key. */
public class DeviceInitRequest extends ApiRequest2 {

    public DeviceInitRequest() {
        super(1, "/api/devices");
    }

    @Override
    protected NamedBytes parseResponse(Context context, JSONObject jobj) {
        JSONObject device = optJsonObject(jobj, "device");
        String encKey = optString(device, "enc_key");
        // A missing or empty enc_key gives the bytes of "0" and never null; any other value is
        // decoded from hex.
        return new NamedBytes(optString(device, "id"), TextUtils.isEmpty(encKey) ? "0".getBytes() : DigestUtils.hexToBytes(encKey));
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();
        // The only parameter sent, taken from the activity helper that SdkContext holds.
        params.add(new NameValuePair("device_info", SdkContext.getInstance().getActivityHelper().getDeviceInfo()));
        return params;
    }
}
