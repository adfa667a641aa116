/*
 * Handles the createTicket call. It checks that a login aid and the JF gas3 base URL are set,
 * builds a GET request to the create_ticket endpoint, signs it when JF_LOG_KEY is present, and
 * queues it on the PAY HTTP queue. The response callback writes the parsed body or an error into
 * the caller's own JSON object. It then switches to the UI thread of the Activity passed as
 * context before replying. Requests that carried a callback_id are answered through the web view
 * bridge, and all others through SdkBase.extendFuncCall.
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
import com.netease.ntunisdk.base.utils.HTTPCallbackExt;
import com.netease.ntunisdk.base.utils.HTTPQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * ExtendFuncManager registers this handler under the single method id createTicket. The lifecycle
 * hooks and the varargs overload are empty, so only the four-argument extendFunc does any work.
 */
public class CreateTicket implements ExtendFuncManager.ExtendFuncInterface {

    private static final String TAG = CreateTicket.class.getSimpleName();

    @Override
    public void extendFunc(final String method, final JSONObject jsonObject, final SdkBase sdk, final Context context) {
        // The comparison ignores case. Any other method name is ignored and gets no reply.
        if ("createTicket".equalsIgnoreCase(method)) {
            // a callback_id means the call came from the web view and is answered through it
            final boolean isFromWebView = jsonObject != null && jsonObject.has("callback_id");

            try {
                // The channel is stamped before any other step, so every reply, including error
                // replies, carries ngbilling_assistant unless callback rewrites it for the web
                // view route.
                jsonObject.put("channel", "ngbilling_assistant");

                createTicketFromJf(jsonObject, sdk, context, isFromWebView);
            } catch (Exception e) {
                // Any exception while building or queuing the request, such as a JSON error,
                // becomes an UNKNOWN_ERROR reply. With a null sdk no reply is sent at all.
                ExtendCode.formatResult(jsonObject, ExtendCode.UNKNOWN_ERROR);

                if (sdk != null) {
                    callback(jsonObject, sdk, isFromWebView);
                }
            }
        }
    }

    @Override
    public void extendFunc(String method, JSONObject jsonObject, SdkBase sdk, Context context, Object... objects) {

    }

    @Override
    public String[] getMethodIds() {
        return new String[]{"createTicket"};
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context context) {

    }

    @Override
    public void onResume(SdkBase sdk, Context context) {

    }

    /**
     * Web view replies are wrapped as an NGWebViewCallbackToWeb call on the ngwebview channel,
     * with the original method and channel kept in sourceMethodId and sourceChannel, and sent
     * through SdkMgr. Other replies go straight to sdk.extendFuncCall. A failure while sending is
     * only logged.
     */
    private void callback(JSONObject jsonObject, SdkBase sdk, boolean isFromWebView) {
        try {
            if (isFromWebView) {
                jsonObject.put("methodId", "NGWebViewCallbackToWeb");
                jsonObject.put("channel", "ngwebview");
                jsonObject.put("sourceMethodId", "createTicket");
                jsonObject.put("sourceChannel", "ngbilling_assistant");
                SdkMgr.getInst().ntExtendFunc(jsonObject.toString());
            } else {
                sdk.extendFuncCall(jsonObject.toString());
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "callback failed: " + e.getMessage());
        }
    }

    /**
     * Validation failures are answered at once on the calling thread. Otherwise the method returns
     * right after queuing, and the answer arrives later through the HTTP callback.
     */
    private void createTicketFromJf(final JSONObject jsonObject, final SdkBase sdk, final Context context, final boolean isFromWebView) throws Exception {
        final String jelly_gas3 = SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL");
        final String aid = SdkMgr.getInst().getPropStr("USERINFO_AID");
        final String sessionId = SdkMgr.getInst().getPropStr("SESSION");
        final String deviceId = SdkMgr.getInst().getPropStr("DEVICE_ID");
        final String sdkVersion = SdkMgr.getInst().getSDKVersion(SdkMgr.getInst().getChannel());

        // Login is checked first, so when both aid and the gas3 URL are missing the reply has
        // errorCode 2, not 1.
        if (TextUtils.isEmpty(aid)) {
            ExtendCode.formatResult(jsonObject, ExtendCode.PARAM_ERROR);
            jsonObject.put("errorCode", 2);
            jsonObject.put("errorMsg", "invalid aid, not login yet");
            callback(jsonObject, sdk, isFromWebView);
            return;
        }

        if (TextUtils.isEmpty(jelly_gas3)) {
            ExtendCode.formatResult(jsonObject, ExtendCode.PARAM_ERROR);
            jsonObject.put("errorCode", 1);
            jsonObject.put("errorMsg", "required parameters is empty, jelly_gas3 = " + jelly_gas3
                    + "; aid = " + aid);
            callback(jsonObject, sdk, isFromWebView);
            return;
        }

        // The slash is added only when missing, so a base ending in /api or /api/ both give
        // /api/create_ticket?aid=...&sessionid=...&deviceid=...&sdk_version=.... The values are
        // appended without URL encoding, and sessionId and deviceId are not validated.
        StringBuilder url = new StringBuilder(jelly_gas3);

        if (!jelly_gas3.endsWith("/")) {
            url.append("/");
        }

        url.append("create_ticket")
                .append("?aid=" + aid)
                .append("&sessionid=" + sessionId)
                .append("&deviceid=" + deviceId)
                .append("&sdk_version=" + sdkVersion);

        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = "GET";
        item.url = url.toString();
        item.bSync = true;
        // With leftRetry at 0 the queue makes no further attempts. transParam is handed back to
        // processResult, which only logs it.
        item.leftRetry = 0;
        item.transParam = "createTicket";
        item.callback = new HTTPCallbackExt() {
            @Override
            public boolean processResult(final String result, String transParam) {
                UniSdkUtils.i(TAG, "createTicket" + " transParam: " + transParam);
                UniSdkUtils.i(TAG, "createTicket" + " result: " + result);

                // A non-empty body that parses as JSON is attached under result with errorCode 0.
                // A body that is not valid JSON gives errorCode 1 with the parse message. A reply
                // is sent in either case.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        jsonObject.putOpt("result", resultObject);
                        jsonObject.put("errorCode", 0);
                        jsonObject.put("errorMsg", "success");
                    } catch (Exception e) {
                        e.printStackTrace();

                        try {
                            jsonObject.put("errorCode", 1);
                            jsonObject.put("errorMsg", e.getMessage());
                        } catch (Exception ex) {
                            UniSdkUtils.e(TAG, "processResult json put result data error: " + ex.getMessage());
                        }
                    }

                    // The outer code is always SUCCESS in this branch, so callers must read
                    // errorCode to tell a parse failure from a real result.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ExtendCode.formatResult(jsonObject, ExtendCode.SUCCESS);
                            callback(jsonObject, sdk, isFromWebView);
                        }
                    }, context);

                    return false;
                } else {
                    // An empty body is answered as UNKNOWN_ERROR with errorCode 1. The message is
                    // the callback's throwable message when one is set, otherwise "request
                    // failed!".
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ExtendCode.formatResult(jsonObject, ExtendCode.UNKNOWN_ERROR);

                            try {
                                jsonObject.put("errorCode", 1);
                                jsonObject.put("errorMsg", throwable != null ? throwable.getMessage() : "request failed!");
                            } catch (Exception e) {
                                UniSdkUtils.e(TAG, "processResult result is Empty error: " + e.getMessage());
                            }

                            callback(jsonObject, sdk, isFromWebView);
                        }
                    }, context);

                    return false;
                }
            }
        };

        // When JF_LOG_KEY is set, the interface-protection feature or base version 1.8.5 selects
        // ApiRequestUtil.addSecureHeader. Otherwise an X-Client-Sign header is added, holding an
        // HMAC-SHA256 over the method, the URL and an empty body. Signing errors are only logged,
        // and the request still goes out with whatever headers were built.
        String jf_log_key = SdkMgr.getInst().getPropStr("JF_LOG_KEY");

        if (!TextUtils.isEmpty(jf_log_key)) {
            Map<String, String> headers = new HashMap<String, String>();
            try {
                if (SdkMgr.getInst() != null && (SdkMgr.getInst().hasFeature("FEATURE_HAS_INTERFACE_PROTECTION")
                        || "1.8.5".equalsIgnoreCase(SdkMgr.getBaseVersion()))) {
                    ApiRequestUtil.addSecureHeader(headers, jf_log_key, item.method, url.toString(), "", true);
                } else {
                    String sec = Crypto.hmacSHA256Signature(jf_log_key, Crypto.getSignSrc(item.method, url.toString(), ""));
                    headers.put("X-Client-Sign", sec);
                }
            } catch (Exception e) {
                UniSdkUtils.d(TAG, "hmacSHA256Signature exception:" + e.getMessage());
            }
            item.setHeaders(headers);
        } else {
            UniSdkUtils.d(TAG, "JF_CLIENT_KEY empty");
        }

        // The request joins the shared PAY queue, the same queue openLimitedConsumptionDialog
        // uses.
        HTTPQueue.getInstance("PAY").addItem(item);
    }

    /**
     * context must be an Activity, or the cast fails.
     */
    private void runOnUiThread(Runnable runnable, Context context) {
        ((Activity)context).runOnUiThread(runnable);
    }
}
