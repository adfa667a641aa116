/*
 * Fetches the server configuration. send builds the URL from ClientLogConfigs.getServer plus
 * getPath. Because getMethod returns 0 here, it issues a GET whose query comes from getParams. It
 * then checks the HTTP status and the body's "code" field, and parses "config" and "drpf_config"
 * into a ClientLogServerConfig. Every failure leaves as an ApiCallException.
 */
package com.netease.mcount.server.task;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.ClientLogAgent;
import com.netease.mcount.clientlog.ClientLogConfigs;
import com.netease.mcount.clientlog.ClientLogServerConfig;
import com.netease.mcount.drpf.DRPFConfig;
import com.netease.mcount.net.BasicNameValuePair;
import com.netease.mcount.net.HttpFacade;
import com.netease.mcount.net.HttpRequest;
import com.netease.mcount.server.ApiCallException;
import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigTask extends BaseTask {
    public ConfigTask(Context context, final String appKey, final String appSecret) {
        super(context, appKey, appSecret);
    }

    private HashMap buildHeaders() {
        HashMap headers = new HashMap();
        // Used only on the POST branch of send.
        headers.put("Content-type", "application/x-www-form-urlencoded");
        return headers;
    }

    @Override
    protected ArrayList getParams() {
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("api_ver", String.valueOf(2)));
        params.add(new BasicNameValuePair("app_key", appKey));
        if (!TextUtils.isEmpty(clientConfig.subAppKey)) {
            params.add(new BasicNameValuePair("sub_app_key", clientConfig.subAppKey));
        }
        params.add(new BasicNameValuePair("sdk_version", "a1.10.1"));
        params.add(new BasicNameValuePair("device_id", deviceId));
        if (!TextUtils.isEmpty(clientConfig.deviceId)) {
            params.add(new BasicNameValuePair("app_unique_id", clientConfig.deviceId));
        }
        String appChannel = !TextUtils.isEmpty(clientConfig.gameId) ? clientConfig.gameId : ClientLogAgent.getInst().getPropStr("APP_CHANNEL");
        params.add(new BasicNameValuePair("app_channel", appChannel));
        String loginChannel = !TextUtils.isEmpty(clientConfig.channelName) ? clientConfig.channelName : ClientLogAgent.getInst().getPropStr("LOGIN_CHANNEL");
        params.add(new BasicNameValuePair("login_channel", loginChannel));
        params.add(new BasicNameValuePair("gdpr", String.valueOf(0)));
        addExtraParams(params);

        return params;
    }

    public ClientLogServerConfig send() throws ApiCallException {
        final String absUrl = ClientLogConfigs.getServer() + getPath();
        try {
            HttpFacade.HttpResponse response;
            if (getMethod() == 0) {
                log("fetch: "+absUrl);
                // GET sends null headers, and the pairs become the query string, so the server URL
                // must not already contain "?" or the request fails with code 4.
                response = HttpFacade.send(new HttpRequest(getMethod(), absUrl, null, getParams()).setConnectTimeout(30 * 1000).setReadTimeout(30 * 1000));
            } else {
                // Reached only when a subclass overrides getMethod. This class does not override
                // getBody, so BaseTask's null is sent unless a subclass supplies a body; a
                // JSONObject body travels as its toString text.
                JSONObject data = getBody();
                log("fetch: "+absUrl + "\n" + data);
                response = HttpFacade.send(new HttpRequest(1, absUrl, buildHeaders(), data).setConnectTimeout(30*1000).setReadTimeout(30*1000));
            }

            // Decodes with the platform default charset.
            String respData = new String(response.content);
            log("fetch resp: "+respData);

            if (!CommonUtils.isSuccessCode(response.code)) {
                // fromMessage builds the exception, but throwing it inside the try routes it
                // through fromException, which logs it and rethrows it unchanged.
                throw ApiCallException.fromMessage(String.format("httpCode:%s", response.code));
            } else {
                JSONObject respObj = new JSONObject(respData);
                // getInt throws a JSONException when "code" is missing, and the catch below turns
                // it into an ApiCallException. For example, {"code":3,"description":"x"} yields
                // "code:3, description:x".
                int bodyCode = respObj.getInt("code");
                if (bodyCode != 0) {
                    String description = respObj.optString("description");
                    throw ApiCallException.fromMessage(String.format("code:%s, description:%s", bodyCode, description));
                }

                return parseConfig(respObj);
            }
        } catch (Exception e) {
            throw ApiCallException.fromException(e);
        }
    }

    /**
     * Overridable endpoint path and method code; 0 selects the GET branch of send.
     */
    protected String getPath() {
        return "/config";
    }
    protected int getMethod() {
        return 0;
    }

    /**
     * Empty keys are skipped. optString renders every value as text, so root true becomes "true".
     */
    private void addExtraParams(ArrayList params) {
        JSONObject deviceInfo = buildDeviceInfo(context);
        Iterator<String> it = deviceInfo.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String value = deviceInfo.optString(key);
            params.add(new BasicNameValuePair(key, value));
        }
    }

    private ClientLogServerConfig parseConfig(JSONObject json) throws ApiCallException {
        try {
            // "config" is required, and getJSONObject throws without it. "drpf_config" is
            // optional, and optJSONObject passes null to DRPFConfig.fromServerJson when it is
            // absent.
            ClientLogServerConfig config = ClientLogServerConfig.fromServerJson(json.getJSONObject("config"));
            config.drpfConfig = DRPFConfig.fromServerJson(json.optJSONObject("drpf_config"));
            return config;
        } catch (Exception e) {
            throw ApiCallException.fromException(e);
        }
    }

    private static JSONObject buildDeviceInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("os", DeviceUtils.getOsName());
            json.put("os_version", DeviceUtils.getOsVersion());
            json.put("resolution", DeviceUtils.getResolution(context));
            json.put("brand", DeviceUtils.getBrand());
            json.put("device_model", DeviceUtils.getModel());
            json.put("root", DeviceUtils.isRooted());
            json.put("os_language", DeviceUtils.getLocaleString());
            json.put("app_language", DeviceUtils.getLocaleTag());
            json.put("font", DeviceUtils.getEmptyString(context));
            json.put("font_size", DeviceUtils.getFontScale());
            json.put("dpi", DeviceUtils.getScreenDensity(context));
        } catch (JSONException e) {
            DebugLog.logException(e);
        }

        return json;
    }
}
