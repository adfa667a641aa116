/*
 * Handles two extended SDK calls, getRole and queryMaxGradeRole, that look up an account's game
 * roles from a remote service. extendFunc tags the request JSON with a channel and hands it to one
 * of two helpers. Each helper merges caller-supplied fields with SdkMgr property defaults, checks
 * them and sends a signed POST to the configured base URL. The same jsonParamIn object is mutated
 * along the whole path, from the channel tag to the result and error fields. It is then serialized
 * and handed to sdk.extendFuncCall, on the UI thread for request outcomes, so context must be an
 * Activity.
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
 * Apart from TAG this class holds no fields, so each call works only on the objects passed to it.
 */
public class QueryRoleInfoOfAccount implements ExtendFuncManager.ExtendFuncInterface {

    private static final String TAG = QueryRoleInfoOfAccount.class.getSimpleName();

    @Override
    public void extendFunc(String method, JSONObject jsonParamIn, SdkBase sdk, final Context context) {

        // Method names match case-insensitively, so "GETROLE" also routes here. The channel is
        // written into jsonParamIn before dispatch, so it is carried into every reply later built
        // from that object.
        if ("getRole".equalsIgnoreCase(method)) {
            try {
                jsonParamIn.put("channel", "ngbilling_assistant");
                queryRoleInfoOfHostIDFromJf(jsonParamIn, sdk, context);
            } catch (Exception e) {
                ExtendCode.formatResult(jsonParamIn, ExtendCode.UNKNOWN_ERROR);
                if (sdk != null)
                    sdk.extendFuncCall(jsonParamIn.toString());
            }

        } else if ("queryMaxGradeRole".equalsIgnoreCase(method)) {
            try {
                jsonParamIn.put("channel", "ngbilling_assistant");
                queryMaxGradeRoleInfoOfHostIDFromJf(jsonParamIn, sdk, context);
            } catch (Exception e) {
                ExtendCode.formatResult(jsonParamIn, ExtendCode.UNKNOWN_ERROR);
                if (sdk != null)
                    sdk.extendFuncCall(jsonParamIn.toString());
            }
        }

    }

    /**
     * Resolves gameid, hostid, aid, sdkuid and app_channel, then POSTs them as a JSON body to
     * get_role under the configured base URL. The outcome arrives later through the callback. The
     * method replies directly only for validation failures or a missing signing key.
     */
    private void queryRoleInfoOfHostIDFromJf(final JSONObject jsonParamIn, final SdkBase sdk, final Context context) throws Exception {

        String jf_gas3_url = SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL");
        // optString uses the SdkMgr property only when the key is absent; a key present with an
        // empty string keeps the empty string.
        String gameid = jsonParamIn.optString("gameid", SdkMgr.getInst().getPropStr("JF_GAMEID"));
        String hostid = jsonParamIn.optString("hostid", SdkMgr.getInst().getPropStr("USERINFO_HOSTID"));
        String aid = jsonParamIn.optString("aid", SdkMgr.getInst().getPropStr("USERINFO_AID"));
        String sdkuid = jsonParamIn.optString("sdkuid", SdkMgr.getInst().getPropStr("UIN"));
        String app_channel = jsonParamIn.optString("app_channel", SdkMgr.getInst().getPropStr("APP_CHANNEL"));

        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("jelly_gas3", jf_gas3_url);
        mapParams.put("gameId", gameid);
        // Integer.valueOf makes the id a number in the JSON body, so "3" is sent as 3. An empty or
        // non-numeric string throws NumberFormatException, which escapes to extendFunc and yields
        // UNKNOWN_ERROR. Boxed integers are never null, so the null check below cannot flag hostid
        // or aid.
        mapParams.put("hostid", Integer.valueOf(hostid));
        mapParams.put("aid", Integer.valueOf(aid));
        // Optional fields are sent only when non-empty.
        if (!TextUtils.isEmpty(sdkuid)) {
            mapParams.put("sdkuid", sdkuid);
        }
        if (!TextUtils.isEmpty(app_channel)) {
            mapParams.put("app_channel", app_channel);
        }

        JSONObject params = new JSONObject();
        StringBuilder emptyStr = new StringBuilder();
        boolean hasEmptyParams = false;
        // Only null values count as missing, so an empty gameid or base URL passes this check. The
        // base URL is checked here but kept out of the body, since it only forms the request
        // address.
        for (Map.Entry<String, Object> entry : mapParams.entrySet()) {
            if (entry.getValue() == null) {
                emptyStr.append("required parameters is empty, ");
                emptyStr.append(entry.getKey()).append(" = ").append(entry.getValue()).append("; ");
                hasEmptyParams = true;
            }

            if (!"jelly_gas3".equals(entry.getKey()))
                params.put(entry.getKey(), entry.getValue());
        }

        if (hasEmptyParams) {
            // return if empty params found
            ExtendCode.formatResult(jsonParamIn, ExtendCode.PARAM_ERROR);
            jsonParamIn.put("errorCode", 1);
            jsonParamIn.put("errorMsg", emptyStr.toString());
            sdk.extendFuncCall(jsonParamIn.toString());
            return;
        }

        // A slash is added only when absent, so bases of host/api and host/api/ both become
        // host/api/get_role.
        StringBuilder getRoleUrl = new StringBuilder(jf_gas3_url);
        if (!jf_gas3_url.endsWith("/")) {
            getRoleUrl.append("/");
        }
        getRoleUrl.append("get_role");

        String jf_log_key = SdkMgr.getInst().getPropStr("JF_LOG_KEY");
        if (!TextUtils.isEmpty(jf_log_key))// 只有jf_log_key不为空才去签名，否则报错
        {
            // One of two signing schemes fills these headers. A signing failure is only logged, so
            // the request still goes out with whatever headers were set before the exception.
            Map<String, String> headers = new HashMap<>();
            try {
                // The secure-header scheme is used when the feature flag is present or the base
                // SDK reports version 1.8.5. Otherwise a single X-Client-Sign header carries an
                // HMAC-SHA256, keyed with JF_LOG_KEY, of the sign source built from method, URL
                // and body.
                if (SdkMgr.getInst() != null && (SdkMgr.getInst().hasFeature("FEATURE_HAS_INTERFACE_PROTECTION") || "1.8.5".equalsIgnoreCase(SdkMgr.getBaseVersion()))) {
                    // Signing and posting each call params.toString(). params is not modified in
                    // between, so the signed body text matches the body sent.
                    ApiRequestUtil.addSecureHeader(headers, jf_log_key, "POST", getRoleUrl.toString(), params.toString(), true);
                } else {
                    String clientSignContent = Crypto.getSignSrc("POST", getRoleUrl.toString(), params.toString());
                    headers.put("X-Client-Sign", Crypto.hmacSHA256Signature(jf_log_key, clientSignContent));
                }
            } catch (Exception ex) {
                UniSdkUtils.d(TAG, "hmacSHA256Signature exception:" + ex.getMessage());
            }

            // The callback keeps mutating the captured jsonParamIn and replies through the
            // captured sdk and context.
            HttpUtil.post(getRoleUrl.toString(), params.toString(), "getRole", headers, new HttpCallback() {
                @Override
                public void processResult(String result, String transParam) {

                    UniSdkUtils.i(TAG, "getRole transParam: " + transParam);
                    UniSdkUtils.i(TAG, "getRole result: " + result);

                    // throwable is not declared in this class, so it comes from HttpCallback.
                    // Either a non-null throwable or an empty body counts as a failed request.
                    // That case is reported as UNKNOWN_ERROR with errorCode 1 and the exception
                    // message or a fixed text.
                    if (TextUtils.isEmpty(result) || throwable != null) {
                        runOnUiThread(new Runnable() {//异常回调

                            @Override
                            public void run() {
                                ExtendCode.formatResult(jsonParamIn, ExtendCode.UNKNOWN_ERROR);
                                try {
                                    jsonParamIn.put("errorCode", 1);
                                    jsonParamIn.put("errorMsg", (throwable != null) ? throwable.getMessage() : "request failed!");
                                } catch (Exception ex) {
                                    UniSdkUtils.e(TAG, "processResult result is Empty error: " + ex.getMessage());
                                }

                                sdk.extendFuncCall(jsonParamIn.toString());
                            }
                        }, context);
                    } else {
                        // Parsing happens before switching to the UI thread. A body that is not a
                        // JSON object lands in the catch, which sets errorCode 1 with the parse
                        // message. Either way the reply below is formatted with SUCCESS, so
                        // callers must read errorCode to tell the two apart.
                        try {
                            JSONObject data = new JSONObject(result);
                            jsonParamIn.putOpt("result", data);
                            jsonParamIn.put("errorCode", 0);
                            jsonParamIn.put("errorMsg", "success");
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                jsonParamIn.put("errorCode", 1);
                                jsonParamIn.put("errorMsg", e.getMessage());
                            } catch (Exception ex) {
                                UniSdkUtils.e(TAG, "processResult json put result data error: " + ex.getMessage());
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ExtendCode.formatResult(jsonParamIn, ExtendCode.SUCCESS);
                                sdk.extendFuncCall(jsonParamIn.toString());
                            }
                        }, context);
                    }
                }
            });
        } else {
            // Reached when JF_LOG_KEY is empty. No request is made, and a PARAM_ERROR reply with
            // errorCode 1 is sent at once on the calling thread.
            UniSdkUtils.d(TAG, "JF_CLIENT_KEY empty");
            ExtendCode.formatResult(jsonParamIn, ExtendCode.PARAM_ERROR);
            jsonParamIn.put("errorCode", 1);
            jsonParamIn.put("errorMsg", "JF_CLIENT_KEY empty");
            sdk.extendFuncCall(jsonParamIn.toString());
        }
    }

    /**
     * Same flow as the getRole helper, but without hostid, and the body is posted to
     * query_max_grade_role. Signing, validation and reply format are duplicated in both helpers,
     * so a change to one needs the same change in the other to keep the two methods consistent.
     */
    private void queryMaxGradeRoleInfoOfHostIDFromJf(final JSONObject jsonParamIn, final SdkBase sdk, final Context context) throws Exception {

        String jf_gas3_url = SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL");
        String gameid = jsonParamIn.optString("gameid", SdkMgr.getInst().getPropStr("JF_GAMEID"));
        String aid = jsonParamIn.optString("aid", SdkMgr.getInst().getPropStr("USERINFO_AID"));
        String sdkuid = jsonParamIn.optString("sdkuid", SdkMgr.getInst().getPropStr("UIN"));
        String app_channel = jsonParamIn.optString("app_channel", SdkMgr.getInst().getPropStr("APP_CHANNEL"));

        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("jelly_gas3", jf_gas3_url);
        mapParams.put("gameId", gameid);
        // An empty or non-numeric aid throws here, before any request, and extendFunc turns it
        // into UNKNOWN_ERROR.
        mapParams.put("aid", Integer.valueOf(aid));
        if (!TextUtils.isEmpty(sdkuid)) {
            mapParams.put("sdkuid", sdkuid);
        }
        if (!TextUtils.isEmpty(app_channel)) {
            mapParams.put("app_channel", app_channel);
        }

        JSONObject params = new JSONObject();
        StringBuilder emptyStr = new StringBuilder();
        boolean hasEmptyParams = false;
        // As in getRole, only a null value marks a parameter missing. Here that can only be
        // gameId, the base URL or one of the optional fields.
        for (Map.Entry<String, Object> entry : mapParams.entrySet()) {
            if (entry.getValue() == null) {
                emptyStr.append("required parameters is empty, ");
                emptyStr.append(entry.getKey()).append(" = ").append(entry.getValue()).append("; ");
                hasEmptyParams = true;
            }

            if (!"jelly_gas3".equals(entry.getKey()))
                params.put(entry.getKey(), entry.getValue());
        }

        if (hasEmptyParams) {
            // return if empty params found
            ExtendCode.formatResult(jsonParamIn, ExtendCode.PARAM_ERROR);
            jsonParamIn.put("errorCode", 1);
            jsonParamIn.put("errorMsg", emptyStr.toString());
            sdk.extendFuncCall(jsonParamIn.toString());
            return;
        }

        StringBuilder getRoleUrl = new StringBuilder(jf_gas3_url);
        if (!jf_gas3_url.endsWith("/")) {
            getRoleUrl.append("/");
        }
        // Bases with or without a trailing slash both end in /query_max_grade_role.
        getRoleUrl.append("query_max_grade_role");

        String jf_log_key = SdkMgr.getInst().getPropStr("JF_LOG_KEY");
        if (!TextUtils.isEmpty(jf_log_key))// 只有jf_log_key不为空才去签名，否则报错
        {
            Map<String, String> headers = new HashMap<>();
            try {
                // Same choice of signing scheme as getRole. A failure is logged, and the request
                // is still sent with whatever headers were set before the exception.
                if (SdkMgr.getInst() != null && (SdkMgr.getInst().hasFeature("FEATURE_HAS_INTERFACE_PROTECTION") || "1.8.5".equalsIgnoreCase(SdkMgr.getBaseVersion()))) {
                    ApiRequestUtil.addSecureHeader(headers, jf_log_key, "POST", getRoleUrl.toString(), params.toString(), true);
                } else {
                    String clientSignContent = Crypto.getSignSrc("POST", getRoleUrl.toString(), params.toString());
                    headers.put("X-Client-Sign", Crypto.hmacSHA256Signature(jf_log_key, clientSignContent));
                }
            } catch (Exception ex) {
                UniSdkUtils.d(TAG, "hmacSHA256Signature exception:" + ex.getMessage());
            }

            HttpUtil.post(getRoleUrl.toString(), params.toString(), "queryMaxGradeRole", headers, new HttpCallback() {
                @Override
                public void processResult(String result, String transParam) {

                    UniSdkUtils.i(TAG, "queryMaxGradeRole transParam: " + transParam);
                    UniSdkUtils.i(TAG, "queryMaxGradeRole result: " + result);

                    // An empty body or a throwable from HttpCallback means the request failed, and
                    // the error reply is built on the UI thread.
                    if (TextUtils.isEmpty(result) || throwable != null) {
                        runOnUiThread(new Runnable() {//异常回调
                            @Override
                            public void run() {
                                ExtendCode.formatResult(jsonParamIn, ExtendCode.UNKNOWN_ERROR);
                                try {
                                    jsonParamIn.put("errorCode", 1);
                                    jsonParamIn.put("errorMsg", (throwable != null) ? throwable.getMessage() : "request failed!");
                                } catch (Exception ex) {
                                    UniSdkUtils.e(TAG, "processResult result is Empty error: " + ex.getMessage());
                                }

                                sdk.extendFuncCall(jsonParamIn.toString());
                            }
                        }, context);
                    } else {
                        // A body that is not a JSON object sets errorCode 1, but the reply is
                        // still formatted with SUCCESS below.
                        try {
                            JSONObject data = new JSONObject(result);
                            jsonParamIn.putOpt("result", data);
                            jsonParamIn.put("errorCode", 0);
                            jsonParamIn.put("errorMsg", "success");
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                jsonParamIn.put("errorCode", 1);
                                jsonParamIn.put("errorMsg", e.getMessage());
                            } catch (Exception ex) {
                                UniSdkUtils.e(TAG, "processResult json put result data error: " + ex.getMessage());
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ExtendCode.formatResult(jsonParamIn, ExtendCode.SUCCESS);
                                sdk.extendFuncCall(jsonParamIn.toString());
                            }
                        }, context);
                    }
                }
            });
        } else {
            // With JF_LOG_KEY empty, nothing is sent and the caller gets PARAM_ERROR immediately.
            UniSdkUtils.d(TAG, "JF_CLIENT_KEY empty");
            ExtendCode.formatResult(jsonParamIn, ExtendCode.PARAM_ERROR);
            jsonParamIn.put("errorCode", 1);
            jsonParamIn.put("errorMsg", "JF_CLIENT_KEY empty");
            sdk.extendFuncCall(jsonParamIn.toString());
        }
    }

    /**
     * Request outcomes are posted through the Activity's UI thread, so context must be an
     * Activity. Any other Context makes this cast throw ClassCastException when the callback tries
     * to reply.
     */
    private void runOnUiThread(Runnable action, Context context) {
        ((Activity) context).runOnUiThread(action);
    }

    /**
     * Nothing to do on resume, since requests keep no state between calls.
     */
    @Override
    public void onResume(SdkBase sdk, Context context) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context context) {
    }

    /**
     * The varargs overload does nothing, so calls routed to it get no reply.
     */
    @Override
    public void extendFunc(String method, JSONObject jsonParamIn, SdkBase sdk, Context context, Object... args) {

    }

    /**
     * Lists the two names that the four-argument extendFunc answers. Any other name falls through
     * its if-chain without a reply.
     */
    @Override
    public String[] getMethodIds() {
        return new String[]{"getRole", "queryMaxGradeRole"};
    }

}
