/*
 * Builds a method-1 request to "/qrcode/create" on the configured QR-code domain. It sends the app
 * and device ids plus a JSON "data" field holding the current user's id, token and channel. The
 * response's "qrcode" object is read into the uuid and status of a QrCodeResult.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 生成二维码请求
 *
 */
public class QrCodeRequest extends ApiRequest2 {
    /**
     * 设备id
     */
    String deviceId;

    /**
     * 构造方法
     */
    public QrCodeRequest(String deviceId) {
        super(1, "/qrcode/create");
        this.deviceId = deviceId;
    }

    @Override
    protected QrCodeResult parseResponse(Context context, JSONObject data) {
        // When "qrcode" is absent, an empty QrCodeResult is returned, with a null uuid and status
        // 0, instead of failing.
        JSONObject result = data.optJSONObject("qrcode");
        QrCodeResult qrCodeResult = new QrCodeResult();
        if (result != null) {
            qrCodeResult.uuid = result.optString("uuid");
            qrCodeResult.status = result.optInt("status");
        }
        return qrCodeResult;
    }

    @Override
    public String getUrl() {
        return SdkContext.getUserStore().getAccountConfig().qrcodeDomain + apiPath;
    }

    @Override
    protected ArrayList buildParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("app_id", SdkContext.getInstance().getJfGameId()));
        params.add(new NameValuePair("device_id", deviceId));
        // If building the JSON throws, the "data" parameter is left out and the other two
        // parameters are still sent.
        try {
            JSONObject loginCodeExt = new JSONObject();
            loginCodeExt.put("type", "1");
            loginCodeExt.put("accept_platform", SdkContext.getUserStore().getUserId());
            loginCodeExt.put("ext_info", SdkContext.getUserStore().getUserToken());
            loginCodeExt.put("app_channel", SdkContext.getInstance().getChannel());
            params.add(new NameValuePair("data", loginCodeExt.toString()));
        } catch (Exception e) {
        }
        return params;
    }

}
