/*
 * Sends a JSON description of the app and device as a POST and passes the reply text to the
 * request's callback. exce runs the whole path synchronously: createRequestBody gathers values
 * from the common data, the epi data and android.os.Build, createRequest adds the URL and an
 * Authorization header, OkHttpProxy executes the call, and handleResponse reads the reply. The
 * callback text is the response body only for a 200; in every other case it is an empty string.
 */
package com.netease.rum.net;

import android.os.Build;

import com.netease.ntunisdk.okhttp3.MediaType;
import com.netease.ntunisdk.okhttp3.Request;
import com.netease.ntunisdk.okhttp3.RequestBody;
import com.netease.ntunisdk.okhttp3.Response;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.plugin.epi.EpiDataProxy;
import com.netease.rum.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import org.json.JSONObject;

public class StringRuquest extends BaseRequest {
    private static final String TAG = "StringRuquest";
    public StringRuquest() {

    }

    private RequestBody createRequestBody() {
        LogUtil.i("RUM","StringRuquest [createRequestBody] start");

        // The JSON body is sent as UTF-8 under the application/json media type.
        MediaType type = MediaType.parse("application/json; charset=utf-8");
        JSONObject js = new JSONObject();

        // Values are read from the common data on every call, so changes there show up in the next
        // request.
        String getproject = CommonDataProxy.getInstance().getCommonData().getStringKey("project");
        String getAppkey = CommonDataProxy.getInstance().getCommonData().getStringKey("app_key");
        String bundle_version = CommonDataProxy.getInstance().getCommonData().getStringKey("bundle_version");
        String rum_version = CommonDataProxy.getInstance().getCommonData().getStringKey("rum_version");
        String cocos_version = CommonDataProxy.getInstance().getCommonData().getStringKey("engine_version");
        String resource_version = CommonDataProxy.getInstance().getCommonData().getStringKey("resource_version");
        String channel = CommonDataProxy.getInstance().getCommonData().getStringKey("channel");
        String branch = CommonDataProxy.getInstance().getCommonData().getStringKey("branch");

        try {
            // With org.json, putting a null value removes the key, so a missing common value is
            // simply left out of the JSON rather than sent as null.
            js.put("project", getproject);
            js.put("app_key", getAppkey);
            js.put("os_type", "android");
            js.put("bundle_version", bundle_version);
            js.put("rum_version", rum_version);
            js.put("engine_version", cocos_version);
            js.put("resource_version", resource_version);
            js.put("channel", channel);
            js.put("branch", branch);
            js.put("uid", EpiDataProxy.getInstance().getEpiData().getStringKey("uid"));
            // Build.MODEL is the device model reported by Android.
            js.put("model", Build.MODEL);

            LogUtil.i("RUM","StringRuquest [createRequestBody] js:" + js.toString());

        } catch (Exception e) {
            LogUtil.w("RUM","StringRuquest [createRequestBody] Exception=" + e.toString());
            e.printStackTrace();
        }

        // String.valueOf(js) gives js.toString(). If a put failed above, the fields added before
        // the failure are still sent.
        RequestBody body = RequestBody.create(type, String.valueOf(js));

        return body;
    }

    private Request createRequest(RequestBody body) {
        LogUtil.i("RUM","StringRuquest [createRequest] start");

        // Each request carries a fresh random UUID in its Authorization header. mUrl must be set
        // through setmUrl before exce runs.
        Request request = new Request.Builder()
                .header("Authorization", "Client-ID " + UUID.randomUUID())
                .url(mUrl)
                .post(body)
                .build();

        return request;
    }

    @Override
    public void exce() {
        RequestBody body = createRequestBody();

        Request request = createRequest(body);

        Response response = OkHttpProxy.getInstance().execute_syn(request);

        handleResponse(response);
    }

    @Override
    public void handleResponse(Response response) {
        LogUtil.i("RUM","StringRuquest [handleResponse] start");

        NetCallbackImpl callback = getmNetCallbackImpl();

        // Stays empty unless a 200 body is read successfully.
        String message = "";
        // 网络出错,timeout等出错时
        if (response == null) {
            // A null response means execute_syn failed (timeout, connection error and so on), and
            // it is reported as -1 with an empty message.
            if (callback != null) {
                callback.onNetCallback(-1,message);
            }

            return;
        }

        // 获取状态码
        int code = response.code();


        // 对于响应数据处理
        if (200 == code) { // 成功
            LogUtil.i("RUM","StringRuquest [handleResponse] response=" + response.toString());

            try {
                BufferedReader reader;
                StringBuilder sb;

                // 注意，response只能被read一次
                InputStream is = response.body().byteStream();
                // The body is decoded as UTF-8 and read line by line. The line breaks are dropped,
                // so a body of {"a":1} then a newline then {"b":2} becomes {"a":1}{"b":2}.
                reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                sb = new StringBuilder();
                String str;
                while (((str = reader.readLine()) != null)) {// 按行读取反馈的数据
                    sb.append(str);
                }

                message = sb.toString();//网络返回结果

                LogUtil.i("StringRuquest","StringRuquest [handleResponse] response 响应内容=" + message);
            } catch (Exception e) {
                LogUtil.w("RUM","StringRuquest [handleResponse] Exception=" + e.toString());
                e.printStackTrace();
            }
        } else { // 错误
            try {

                // For non-200 replies the body is only logged. The callback still receives the
                // HTTP code with an empty message.
                LogUtil.i("RUM","StringRuquest [handleResponse] response body=" + response.body().string());

            } catch (Exception e) {
                LogUtil.w("RUM","StringRuquest [handleResponse] Exception2=" + e.toString());
                e.printStackTrace();
            }
        }

        if (callback != null) {
            // Reached for every non-null response, whether the read succeeded or not.
            callback.onNetCallback(code,message);
        }
    }
}
