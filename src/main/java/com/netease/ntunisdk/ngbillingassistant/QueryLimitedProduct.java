/*
 * Sends a limited-purchase product query to the server and reports the outcome back to the game
 * through sdk.extendFuncCall. extendFunc tags the request JSON with the channel and hands it to
 * queryLimitedProductFromJf. That method gathers the required values from the caller's JSON or
 * from SDK properties, validates them, builds a POST body and signing headers, and sends it with
 * HttpUtil.post. Every path, whether error or success, writes errorCode and errorMsg into the same
 * jsonObject the caller passed in and returns it as a string. Network replies are posted to the UI
 * thread of the Activity given as context.
 */
package com.netease.ntunisdk.ngbillingassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.ApiRequestUtil;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.ngbillingassistant.utils.HttpCallback;
import com.netease.ntunisdk.ngbillingassistant.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取限购商品查询接口
 */
public class QueryLimitedProduct implements ExtendFuncManager.ExtendFuncInterface {

    private static final String TAG = QueryLimitedProduct.class.getSimpleName();

    @Override
    public String[] getMethodIds() {
        // The single id this handler answers; extendFunc compares it case-insensitively, so
        // "QueryLimitedProduct" also matches.
        return new String[] {
                "queryLimitedProduct"
        };
    }

    @Override
    public void extendFunc(String methodId, JSONObject jsonObject, SdkBase sdk, Context context) {
        if ("queryLimitedProduct".equalsIgnoreCase(methodId)) {
            try {
                // Set before the query starts so every reply, including the error replies below,
                // carries the channel tag.
                jsonObject.put("channel", "ngbilling_assistant");
                queryLimitedProductFromJf(jsonObject, sdk, context);
            } catch (Exception e) {
                // Any exception thrown while validating, building or sending the request lands
                // here and is reported as UNKNOWN_ERROR; with a null sdk nothing is reported at
                // all.
                ExtendCode.formatResult(jsonObject, ExtendCode.UNKNOWN_ERROR);
                if (sdk != null) {
                    sdk.extendFuncCall(jsonObject.toString());
                }
            }
        }
    }

    /**
     * The varargs overload does nothing, so a query only runs through the four-argument form.
     */
    @Override
    public void extendFunc(String methodId, JSONObject jsonObject, SdkBase sdk, Context context, Object... data) {
    }

    @Override
    public void onResume(SdkBase sdk, Context context) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context context) {

    }

    private void queryLimitedProductFromJf(final JSONObject jsonObject, final SdkBase sdk, final Context context)
            throws Exception {
        String jelly_gas3 = SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL");
        String goodsIdRegion = SdkMgr.getInst().getPropStr("GOODSID_REGION");
        // Each value prefers the field the caller put in the JSON and falls back to the matching
        // SDK property when that field is absent.
        String gameId = jsonObject.optString("gameid", SdkMgr.getInst().getPropStr("JF_GAMEID"));
        String roleId = jsonObject.optString("roleid", SdkMgr.getInst().getPropStr("USERINFO_UID"));
        String hostId = jsonObject.optString("hostid", SdkMgr.getInst().getPropStr("USERINFO_HOSTID"));
        String aid = jsonObject.optString("aid", SdkMgr.getInst().getPropStr("USERINFO_AID"));
        String sdkuid = jsonObject.optString("sdkuid", SdkMgr.getInst().getPropStr("UIN"));
        String app_channel = jsonObject.optString("app_channel", SdkMgr.getInst().getPropStr(
                "APP_CHANNEL"));
        // Holds the required values for the empty check below; jelly_gas3 is only checked and used
        // as the URL base, never sent in the body.
        final Map<String, String> resultMap = new HashMap<>();
        resultMap.put("jelly_gas3", jelly_gas3);
        resultMap.put("gameId", gameId);
        resultMap.put("roleid", roleId);
        resultMap.put("hostid", hostId);
        resultMap.put("aid", aid);
        resultMap.put("sdkuid", sdkuid);
        resultMap.put("app_channel", app_channel);
        JSONObject bodyObject = new JSONObject();
        StringBuilder sb = new StringBuilder();
        boolean isEmpty = false;
        sb.append("required parameters is empty, ");
        // One pass both validates and fills the body; since HashMap order is unspecified, the
        // order of names in the error message can vary between runs.
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            //判空
            if (TextUtils.isEmpty(entry.getValue())) {
                sb.append(entry.getKey() + " = " + entry.getValue() + "; ");
                isEmpty = true;
            }
            if (!"jelly_gas3".equals(entry.getKey())) {
                bodyObject.put(entry.getKey(), entry.getValue());
            }
        }
        // One or more required values are empty, so the game gets PARAM_ERROR listing them and no
        // request is sent.
        if (isEmpty) {
            //返回给游戏层错误信息
            ExtendCode.formatResult(jsonObject, ExtendCode.PARAM_ERROR);
            jsonObject.put("errorCode", 1);
            jsonObject.put("errorMsg", sb.toString());
            sdk.extendFuncCall(jsonObject.toString());
        } else {
            //拼装查询url
            String url = new StringBuilder(jelly_gas3).append(jelly_gas3.endsWith("/") ? "" : "/")
                    .append("query_limited_product").toString();
            // The optional fields are copied only when present, so the server sees them only if
            // the caller or the GOODSID_REGION property supplies them.
            if (jsonObject.optJSONArray("product_list") != null) {
                bodyObject.put("product_list", jsonObject.optJSONArray("product_list"));
            }
            if (!TextUtils.isEmpty(jsonObject.optString("activityid"))) {
                bodyObject.put("activityid", jsonObject.optString("activityid"));
            }
            if (!TextUtils.isEmpty(goodsIdRegion)) {
                bodyObject.put("goodsid_region", goodsIdRegion);
            }
            final String body = bodyObject.toString();
            // compress defaults to true, which asks for a gzip reply; false asks for an
            // uncompressed ("identity") one.
            final boolean compress = jsonObject.optBoolean("compress", true);

            String JF_CLIENT_KEY = SdkMgr.getInst().getPropStr("JF_LOG_KEY");
            // Without the JF_LOG_KEY property no request is made and the game gets PARAM_ERROR.
            if (!TextUtils.isEmpty(JF_CLIENT_KEY)) {
                Map<String, String> headers = new HashMap<>();
                if (compress) {
                    headers.put("Accept-Encoding", "gzip");
                } else {
                    headers.put("Accept-Encoding", "identity");
                }
                try {
                    // Uses the secure-header helper when the interface-protection feature is on or
                    // the base version string equals "1.8.5"; otherwise it adds an X-Client-Sign
                    // HMAC-SHA256 over the sign source built from method, URL and body. The signed
                    // body must be the exact string posted.
                    if (SdkMgr.getInst() != null && (SdkMgr.getInst().hasFeature("FEATURE_HAS_INTERFACE_PROTECTION") ||
                            "1.8.5".equalsIgnoreCase(SdkMgr.getBaseVersion()))) {
                        ApiRequestUtil.addSecureHeader(headers, JF_CLIENT_KEY, "POST", url, body, true);
                    } else {
                        String src = Crypto.getSignSrc("POST", url, body);// sig source
                        headers.put("X-Client-Sign", Crypto.hmacSHA256Signature(JF_CLIENT_KEY, src));
                    }
                } catch (Exception e) {
                    // A signing failure is only logged; the request still goes out with whatever
                    // headers were added.
                    UniSdkUtils.d(TAG, "hmacSHA256Signature exception:" + e.getMessage());
                }
                HttpUtil.post(url, body, "queryLimitedProduct", headers, new HttpCallback() {
                    @Override
                    public void processResult(String result, final String transParam) {
                        UniSdkUtils.i(TAG, "queryLimitedProduct transParam: " + transParam);
                        UniSdkUtils.i(TAG, "queryLimitedProduct result: " + result);
                        // An empty reply or a set throwable counts as failure; errorMsg takes the
                        // throwable's message when there is one.
                        if (TextUtils.isEmpty(result) || throwable != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ExtendCode.formatResult(jsonObject, ExtendCode.UNKNOWN_ERROR);
                                    try {
                                        jsonObject.put("errorCode", 1);
                                        jsonObject.put("errorMsg", throwable != null ? throwable.getMessage() :
                                                "request failed!");
                                    } catch (Exception e) {
                                        UniSdkUtils.e(TAG, "processResult result is Empty error: " + e.getMessage());
                                    }
                                    sdk.extendFuncCall(jsonObject.toString());
                                }
                            }, context);
                        } else {
                            try {
                                // If the reply is not valid JSON, errorCode becomes 1 with the
                                // parse message, but the reply below is still formatted as
                                // SUCCESS, so errorCode is what tells the two cases apart.
                                JSONObject resObject = new JSONObject(result);
                                jsonObject.putOpt("result", resObject);
                                jsonObject.put("errorCode", 0);
                                jsonObject.put("errorMsg", "success");
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    jsonObject.put("errorCode", 1);
                                    jsonObject.put("errorMsg", e.getMessage());
                                } catch (Exception ex) {
                                    UniSdkUtils.e(TAG, "processResult json put result data error: "
                                            + ex.getMessage());
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ExtendCode.formatResult(jsonObject, ExtendCode.SUCCESS);
                                    sdk.extendFuncCall(jsonObject.toString());
                                }
                            }, context);
                        }
                    }
                });
            } else {
                UniSdkUtils.d(TAG, "JF_CLIENT_KEY empty");
                //返回给游戏层错误信息
                ExtendCode.formatResult(jsonObject, ExtendCode.PARAM_ERROR);
                jsonObject.put("errorCode", 1);
                jsonObject.put("errorMsg", "JF_CLIENT_KEY empty");
                sdk.extendFuncCall(jsonObject.toString());
            }
        }
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    private void runOnUiThread(Runnable runnable, Context context) {
        ((Activity) context).runOnUiThread(runnable);
    }
}
