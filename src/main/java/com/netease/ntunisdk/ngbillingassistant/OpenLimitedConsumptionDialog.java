/*
 * Serves openLimitedConsumptionDialog. It fetches the pay rules text from the JF gas3
 * get_sdk_aas_config endpoint, shows it in an alert dialog and returns it through
 * sdk.extendFuncCall. The text is cached in a field of this handler instance, so later calls
 * answer from the cache without a request unless the caller sets reacquire. The request goes on
 * the PAY HTTP queue with optional signature headers. Its callback switches to the UI thread of
 * the Activity passed as context before showing the dialog or replying, and the caller's JSON
 * object is filled in place and sent back. A disableWindow flag suppresses the dialog.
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
import com.netease.ntunisdk.base.utils.ResUtils;
import com.netease.ntunisdk.sharecompat.Alerter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OpenLimitedConsumptionDialog implements ExtendFuncManager.ExtendFuncInterface {

    private static final String TAG = OpenLimitedConsumptionDialog.class.getSimpleName();

    /**
     * Holds the last rules text obtained from the server, and an empty value means nothing is
     * cached. It is written on the UI thread inside the callback and read on whichever thread
     * calls extendFunc. It lasts as long as this instance, which ExtendFuncManager keeps for the
     * singleton's lifetime.
     */
    private String pay_rules_detail = "";

    @Override
    public void extendFunc(final String method, final JSONObject jsonObject, final SdkBase sdk, final Context context) {
        // Unlike createTicket there is no web view route: replies always go through
        // sdk.extendFuncCall, and with a null sdk the catch sends nothing.
        if ("openLimitedConsumptionDialog".equalsIgnoreCase(method)) {
            try {
                jsonObject.put("channel", "ngbilling_assistant");

                openLimitedConsumptionDialogFromJf(jsonObject, sdk, context);
            } catch (Exception e) {
                ExtendCode.formatResult(jsonObject, ExtendCode.UNKNOWN_ERROR);

                if (sdk != null) {
                    sdk.extendFuncCall(jsonObject.toString());
                }
            }
        }
    }

    @Override
    public void extendFunc(String method, JSONObject jsonObject, SdkBase sdk, Context context, Object... objects) {

    }

    @Override
    public String[] getMethodIds() {
        return new String[]{"openLimitedConsumptionDialog"};
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context context) {

    }

    @Override
    public void onResume(SdkBase sdk, Context context) {

    }

    /**
     * Either answers from the cache on the calling thread, or validates the configuration and
     * queues a request whose callback replies later.
     */
    private void openLimitedConsumptionDialogFromJf(final JSONObject jsonObject, final SdkBase sdk, final Context context) throws Exception {
        // reuse the cached rules unless the caller asks to fetch them again
        if (!jsonObject.optBoolean("reacquire") && !TextUtils.isEmpty(pay_rules_detail)) {
            jsonObject.put("pay_rules_detail", pay_rules_detail);

            // disableWindow only hides the dialog; the cached text is still returned with
            // errorCode 0. On this path the dialog opens from the calling thread.
            if (!jsonObject.optBoolean("disableWindow")) {
                openDialog(pay_rules_detail, context);
            }
            jsonObject.put("errorCode", 0);
            jsonObject.put("errorMsg", "success");
            ExtendCode.formatResult(jsonObject, ExtendCode.SUCCESS);
            sdk.extendFuncCall(jsonObject.toString());
            return;
        }

        final String jelly_gas3 = SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL");
        final String gameId = SdkMgr.getInst().getPropStr("JF_GAMEID");
        final String loginChannel = SdkMgr.getInst().getPropStr("LOGIN_CHANNEL");
        final String appChannel = SdkMgr.getInst().getPropStr("APP_CHANNEL");
        final String sdkVersion = SdkMgr.getInst().getSDKVersion(SdkMgr.getInst().getChannel());

        // All five values must be non-empty. Any empty one gives a PARAM_ERROR reply with
        // errorCode 1 whose message lists every value, so the missing one can be seen.
        if (TextUtils.isEmpty(jelly_gas3) || TextUtils.isEmpty(gameId)
                || TextUtils.isEmpty(loginChannel) || TextUtils.isEmpty(appChannel)
                || TextUtils.isEmpty(sdkVersion)) {
            ExtendCode.formatResult(jsonObject, ExtendCode.PARAM_ERROR);
            jsonObject.put("errorCode", 1);
            jsonObject.put("errorMsg", "required parameters is empty, jelly_gas3 = " + jelly_gas3
                    + "; gameId = " + gameId
                    + "; login_channel = " + loginChannel
                    + "; app_channel = " + appChannel
                    + "; sdk_version = " + sdkVersion);
            sdk.extendFuncCall(jsonObject.toString());
            return;
        }

        StringBuilder url = new StringBuilder(jelly_gas3);

        if (!jelly_gas3.endsWith("/")) {
            url.append("/");
        }

        // The query adds a fixed platform=ad, and the values are appended without URL encoding.
        // The trailing-slash check means a base with or without a final slash yields the same
        // path.
        url.append("get_sdk_aas_config")
                .append("?gameid=" + gameId)
                .append("&login_channel=" + loginChannel)
                .append("&app_channel=" + appChannel)
                .append("&platform=ad")
                .append("&sdk_version=" + sdkVersion);

        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = "GET";
        item.url = url.toString();
        item.bSync = true;
        item.leftRetry = 0;
        item.transParam = "openLimitedConsumptionDialog";
        item.callback = new HTTPCallbackExt() {
            @Override
            public boolean processResult(final String result, String transParam) {
                UniSdkUtils.i(TAG, "openLimitedConsumptionDialog" + " transParam: " + transParam);
                UniSdkUtils.i(TAG, "openLimitedConsumptionDialog" + " result: " + result);

                // An empty body is answered as UNKNOWN_ERROR with errorCode 1. The message is the
                // callback's throwable message when one is set, otherwise "request failed!".
                if (TextUtils.isEmpty(result)) {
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

                            sdk.extendFuncCall(jsonObject.toString());
                        }
                    }, context);

                    return false;
                }

                // Unlike createTicket, the body is parsed inside the UI-thread runnable, so
                // parsing, caching and the dialog all run there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            // Once the body has parsed, pay_rules_detail is reset to empty, so
                            // every reply except the success case below carries an empty string.
                            // If parsing itself fails, whatever value the caller sent is left in
                            // place.
                            jsonObject.put("pay_rules_detail", "");

                            // With disableWindow set, the body is neither checked nor cached, and
                            // the reply is errorCode 0 "success" whatever the server returned.
                            if (!jsonObject.optBoolean("disableWindow")) {
                                int code = jsonObject1.optInt("code");
                                int subcode = jsonObject1.optInt("subcode");

                                // Only code 200 together with subcode 1 counts as a hit, and a
                                // missing field reads as 0 through optInt. Example: code 200 with
                                // subcode 0 gives errorCode 1, with the server's status text as
                                // the message.
                                if (code == 200 && subcode == 1) {
                                    JSONObject config = jsonObject1.optJSONObject("config");

                                    // The text is read from config.aas.pay_rules_detail. A missing
                                    // config, a missing aas or empty text gives errorCode 1
                                    // "config is error" and leaves the cache unchanged.
                                    if (config != null && config.optJSONObject("aas") != null
                                            && !TextUtils.isEmpty(config.optJSONObject("aas").optString("pay_rules_detail"))) {
                                        // The cache is filled before the dialog opens, so the next
                                        // call without reacquire returns this text without a
                                        // request.
                                        pay_rules_detail = config.optJSONObject("aas").optString("pay_rules_detail");

                                        openDialog(pay_rules_detail, context);

                                        jsonObject.put("pay_rules_detail", pay_rules_detail);
                                        jsonObject.put("errorCode", 0);
                                        jsonObject.put("errorMsg", "success");
                                    } else {
                                        jsonObject.put("errorCode", 1);
                                        jsonObject.put("errorMsg", "config is error");
                                    }
                                } else {
                                    jsonObject.put("errorCode", 1);
                                    jsonObject.put("errorMsg", jsonObject1.optString("status"));
                                }
                            } else {
                                jsonObject.put("errorCode", 0);
                                jsonObject.put("errorMsg", "success");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            try {
                                jsonObject.put("errorCode", 1);
                                jsonObject.put("errorMsg", e.getMessage());
                            } catch (Exception ex) {
                                UniSdkUtils.e(TAG, "processResult json put result data error: " + ex.getMessage());
                            }
                        }

                        // The outer code is SUCCESS in every branch, including parse failures and
                        // server errors. errorCode 0 or 1 is what tells the caller the outcome.
                        ExtendCode.formatResult(jsonObject, ExtendCode.SUCCESS);
                        sdk.extendFuncCall(jsonObject.toString());
                    }
                }, context);

                return false;
            }
        };

        // Signing follows createTicket's choice between ApiRequestUtil.addSecureHeader and an
        // X-Client-Sign HMAC. The difference is that addSecureHeader is passed false as its last
        // argument here, where createTicket passes true.
        String jf_log_key = SdkMgr.getInst().getPropStr("JF_LOG_KEY");
        if (!TextUtils.isEmpty(jf_log_key)) {
            Map<String, String> headers = new HashMap<String, String>();
            try {
                if (SdkMgr.getInst() != null && (SdkMgr.getInst().hasFeature("FEATURE_HAS_INTERFACE_PROTECTION")
                        || "1.8.5".equalsIgnoreCase(SdkMgr.getBaseVersion()))) {
                    ApiRequestUtil.addSecureHeader(headers, jf_log_key, item.method, url.toString(), "", false);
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

        // The request is queued on the shared PAY queue, and the reply arrives later through the
        // callback.
        HTTPQueue.getInstance("PAY").addItem(item);
    }

    /**
     * The title and button label are string resources looked up by name through ResUtils, so both
     * names must exist in the app's resources. The rules text is shown as the dialog message.
     */
    private static void openDialog(final String pay_rules_detail, final Context context) {
        final String title = context.getResources().getString(ResUtils.getResId(context, "unisdk_alert_dialog_tips", "string"));
        final String ok = context.getResources().getString(ResUtils.getResId(context, "unisdk_alert_dialog_positive", "string"));

        new Alerter(context).showDialog(title, pay_rules_detail, ok, null, null);
    }

    /**
     * context must be an Activity, or the cast fails.
     */
    private void runOnUiThread(Runnable runnable, Context context) {
        ((Activity)context).runOnUiThread(runnable);
    }
}
