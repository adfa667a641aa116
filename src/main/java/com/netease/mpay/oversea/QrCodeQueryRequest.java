/*
 * Polls the status of a QR code login by uuid, sending the caller's last known status. It returns
 * a ResultData whose code is the new status, whose data is the confirm payload and whose message
 * is the payload's login channel.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeQueryRequest extends ApiRequest2 {

    private String uuid;
    private int currStatus;

    public QrCodeQueryRequest(final String uuid, final int currStatus) {
        super(0, "/qrcode/query");
        this.uuid = uuid;
        this.currStatus = currStatus;
    }

    @Override
    protected ResultData parseResponse(Context baseContext, JSONObject responseObj) throws JSONException {
        ResultData data = new ResultData();
        // A response without a "qrcode" object throws JSONException; a missing status keeps the
        // status the caller sent.
        JSONObject qrcodeJson = responseObj.getJSONObject("qrcode");
        data.code = qrcodeJson.optInt("status", currStatus);
        data.data = qrcodeJson.optJSONObject("confirm_data");

        if(data.data != null) {
            // message is not set here when there is no confirm data.
            data.message = data.data.optString("login_channel", "");
        }

        return data;
    }

    @Override
    public String getUrl() {
        // The base URL comes from the QR code domain in the stored account config.
        return SdkContext.getUserStore().getAccountConfig().qrcodeDomain + apiPath;
    }

    @Override
    protected ArrayList buildParams(Context baseContext) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("app_id", SdkContext.getInstance().getJfGameId()));
        params.add(new NameValuePair("uuid", uuid));
        params.add(new NameValuePair("curr_status", String.valueOf(currStatus)));
        return params;
    }
}
