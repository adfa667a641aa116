/*
 * Looks up the preferred host id for the current game and account with a GET request and reports
 * the outcome to the game through sdk.extendFuncCall. extendFunc tags the request JSON with the
 * channel and calls queryPreferenceHostIdFromJf. That method reads the server base, game id and
 * account id only from SDK properties, builds a query-string URL and wraps the call in an
 * HTTPQueue item whose callback writes the result into the caller's jsonObject. When a signing key
 * exists the item is signed before it is added to the "PAY" queue. Replies reach the game on the
 * Activity's UI thread.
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

public class QueryPreferenceHostId implements ExtendFuncManager.ExtendFuncInterface {

    private static final String TAG = QueryPreferenceHostId.class.getSimpleName();

    @Override
    public String[] getMethodIds() {
        return new String[] {
                "queryPreferenceHostId"
        };
    }

    @Override
    public void extendFunc(String methodId, JSONObject jsonObject, SdkBase sdk, Context context) {
        // Matched case-insensitively against the single id that getMethodIds returns.
        if ("queryPreferenceHostId".equalsIgnoreCase(methodId)) {
            try {
                jsonObject.put("channel", "ngbilling_assistant");
                queryPreferenceHostIdFromJf(jsonObject, sdk, context);
            } catch (Exception e) {
                // Exceptions thrown while building or queuing the request are reported as
                // UNKNOWN_ERROR, and only when sdk is non-null.
                ExtendCode.formatResult(jsonObject, ExtendCode.UNKNOWN_ERROR);
                if (sdk != null) {
                    sdk.extendFuncCall(jsonObject.toString());
                }
            }
        }
    }

    /**
     * The varargs overload is empty, so queries run only through the four-argument form.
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

    private void queryPreferenceHostIdFromJf(final JSONObject jsonObject, final SdkBase sdk, final Context context)
            throws Exception {
        String jelly_gas3 = SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL");
        // Unlike caller-driven queries, these values come only from SDK properties; fields in
        // jsonObject are ignored.
        String gameId = SdkMgr.getInst().getPropStr("JF_GAMEID");
        String aid = SdkMgr.getInst().getPropStr("USERINFO_AID");
        // Any empty value stops the query with PARAM_ERROR naming all three values, and no request
        // is queued.
        if (TextUtils.isEmpty(jelly_gas3) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(aid)) {
            //返回给游戏层错误信息
            ExtendCode.formatResult(jsonObject, ExtendCode.PARAM_ERROR);
            jsonObject.put("errorCode", 1);
            jsonObject.put("errorMsg", "required parameters is empty, "
                    + "jelly_gas3" + " = " + jelly_gas3 + "; "
                    + "gameId" + " = " + gameId + "; "
                    + "aid" + " = " + aid);
            sdk.extendFuncCall(jsonObject.toString());
        } else {
            //拼装查询url
            String url = new StringBuilder(jelly_gas3).append(jelly_gas3.endsWith("/") ? "" : "/")
                    .append("query_preference_hostid")
                    .append("?gameid=" + gameId)
                    .append("&aid=" + aid).toString();
            HTTPQueue.QueueItem queueItem = HTTPQueue.NewQueueItem();
            queueItem.method = "GET";
            queueItem.url = url;
            queueItem.bSync = true;
            // The retry count is set to zero, and the transParam string comes back to the
            // callback, which logs it.
            queueItem.leftRetry = 0;
            queueItem.transParam = "queryPreferenceHostId";
            queueItem.callback = new HTTPCallbackExt() {
                @Override
                public boolean processResult(String result, String transParam) {
                    UniSdkUtils.i(TAG, "queryPreferenceHostId transParam: " +  transParam);
                    UniSdkUtils.i(TAG, "queryPreferenceHostId result: " +  result);
                    // Only an empty result is treated as failure here; the callback's throwable is
                    // read only to choose the error message.
                    if (TextUtils.isEmpty(result)) {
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
                            // A reply that is not JSON sets errorCode 1 with the parse message,
                            // yet the reply is still formatted as SUCCESS, so errorCode separates
                            // the two outcomes.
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
                                UniSdkUtils.e(TAG, "processResult json put result data error: " + ex.getMessage());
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
                    return false;
                }
            };
            String JF_CLIENT_KEY = SdkMgr.getInst().getPropStr("JF_LOG_KEY");
            // With no key the request is still queued, just unsigned, and the missing key is only
            // logged.
            if (!TextUtils.isEmpty(JF_CLIENT_KEY)) {
                Map<String, String> headers = new HashMap<>();
                try {
                    if (SdkMgr.getInst() != null && (SdkMgr.getInst().hasFeature("FEATURE_HAS_INTERFACE_PROTECTION") ||
                            "1.8.5".equalsIgnoreCase(SdkMgr.getBaseVersion()))) {
                        // A GET has no body, so an empty string is signed alongside the method and
                        // URL, which already contains the query string.
                        ApiRequestUtil.addSecureHeader(headers, JF_CLIENT_KEY, queueItem.method, url, "", true);
                    } else {
                        String src = Crypto.getSignSrc(queueItem.method, url, "");// sig source
                        headers.put("X-Client-Sign", Crypto.hmacSHA256Signature(JF_CLIENT_KEY, src));
                    }
                } catch (Exception e) {
                    UniSdkUtils.d(TAG, "hmacSHA256Signature exception:" + e.getMessage());
                }
                queueItem.setHeaders(headers);
            } else {
                UniSdkUtils.d(TAG, "JF_CLIENT_KEY empty");
            }
            // Adding the item to the "PAY" queue is what starts the request; the headers must be
            // set before this line to be sent.
            HTTPQueue.getInstance("PAY").addItem(queueItem);
        }
    }

    /**
     * Requires the context to be an Activity; any other Context makes the cast throw.
     */
    private void runOnUiThread(Runnable runnable, Context context) {
        ((Activity)context).runOnUiThread(runnable);
    }
}
