/*
 * Parses a JSON message posted from page script, reads its methodId, reqData and identifier, and
 * routes it to one of a fixed set of built-in actions. The work is handed to a host-supplied
 * Actions implementation, to a Dispatcher, or to platform services such as the clipboard and
 * browser intents. Before routing, a bridge-latency trace event may be reported when the layered
 * config enables it and the delay reaches a threshold. Every recognised methodId, and any parse or
 * runtime failure, yields a handled result; only an unrecognised methodId yields unhandled. The
 * extension-function path runs on the UI thread and gates dispatch behind a per-channel methodId
 * whitelist and a domain whitelist, replying with an error payload when rejected.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.MethodIDWhiteListVerifyCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEvent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.whitelistverify.ChannelWhitelistVerify;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared JS-to-native page business.
 * Hosts provide routing, callback and UI actions through small interfaces.
 */
public class SharedJSBridgeHandler {
    private static final String TAG = "SharedJSBridgeHandler";
    /**
     * Method identifiers sent by the page; handle compares them with equalsIgnoreCase, so any
     * casing of these strings selects the same branch.
     */
    private static final String ACTION_CLOSEWEBVIEW = "closeWebView";
    private static final String ACTION_OPENBROWSER = "openBrowser";
    private static final String ACTION_COPE2PASTEBOARD = "copyToPasteboard";
    private static final String ACTION_SAVEWEBIMAGE = "saveWebImage";
    private static final String ACTION_SAVEWEBVIDEO = "saveWebVideo";
    private static final String ACTION_SURVEYUSERACTION = "surveyUserAction";
    private static final String ACTION_SURVEYSTATE = "surveyState";
    private static final String ACTION_NOTIFY_NATIVE = "ngwebview_notify_native";
    private static final String ACTION_DEBUG_JS_LOG = "debug_js_log";
    private static final String ACTION_NATIVE_HTTP_REQUEST = "nativeHttpRequest";
    private static final String ACTION_EXECUTE_EXTEND_FUNC = "execute_extend_func";
    private static final String ACTION_SET_FLOATING_CLOSE_IMAGE = "setFloatingCloseImage";

    /**
     * Collaborators supplied at construction: host gives access to the activity, WebView, config
     * and UI thread; actions performs UI effects and JS replies; dispatcher receives raw message
     * strings unchanged.
     */
    private final WebViewHost host;
    private final Actions actions;
    private final Dispatcher dispatcher;

    public SharedJSBridgeHandler(WebViewHost host, Actions actions, Dispatcher dispatcher) {
        this.host = host;
        this.actions = actions;
        this.dispatcher = dispatcher;
    }

    /**
     * Returns handled for every known methodId even when a branch bails out early on missing
     * reqData or a null activity, so the result alone cannot tell a performed action from a
     * skipped one. The receive time is captured before parsing so the latency report measures
     * arrival rather than processing. A malformed jsData string makes the JSONObject constructor
     * throw, and the outer catch turns that into a handled result.
     */
    public PostMsgResult handle(String jsData) {
        NgWebviewLog.i(TAG, "handle: " + jsData);
        long nativeReceiveTime = System.currentTimeMillis();
        try {
            JSONObject data = new JSONObject(jsData);
            // Missing keys do not throw here: optString falls back to an empty default and
            // optJSONObject to null, so a message without methodId falls through every branch to
            // unhandled, and branches must check reqData for null themselves.
            String methodId = data.optString("methodId");
            JSONObject reqData = data.optJSONObject("reqData");
            // The page-side callback identifier; replies through onJsCallback and the save actions
            // carry it so the page can match each response to its request.
            String callbackId = data.optString("identifier");

            // Runs before routing and catches its own errors, so a failure in trace reporting
            // never blocks the requested action.
            reportJ2nIfNeeded(data, methodId, nativeReceiveTime);

            if (ACTION_CLOSEWEBVIEW.equalsIgnoreCase(methodId)) {
                // reqData is passed on as a string, or as null when the message had no reqData
                // object.
                actions.onCloseWebView(reqData != null ? reqData.toString() : null);
                return PostMsgResult.handled();
            } else if (ACTION_COPE2PASTEBOARD.equalsIgnoreCase(methodId)) {
                if (reqData == null) {
                    NgWebviewLog.e(TAG, "copyToPasteboard reqData is null");
                    return PostMsgResult.handled();
                }
                Activity activity = host.getHostActivity();
                if (activity == null) {
                    return PostMsgResult.handled();
                }
                String value = reqData.optString("copyText");
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager == null) {
                    NgWebviewLog.e(TAG, "OpenClipboard fail");
                    return PostMsgResult.handled();
                }
                clipboardManager.setPrimaryClip(ClipData.newPlainText("SharedJSBridgeHandler", value));
                // The reply is the original message parsed again with a result field added, so the
                // page gets its own methodId, reqData and identifier back; the status comes from
                // hasPrimaryClip checked after the clip is set.
                JSONObject returnData = new JSONObject(jsData);
                returnData.put("result", clipboardManager.hasPrimaryClip() ? "success" : "failed");
                actions.onJsCallback(callbackId, returnData.toString());
                return PostMsgResult.handled();
            } else if (ACTION_OPENBROWSER.equalsIgnoreCase(methodId)) {
                NgWebviewLog.d(TAG, "openBrowser branch hit, identifier=" + callbackId);
                if (reqData == null) {
                    NgWebviewLog.e(TAG, "openBrowser reqData is null");
                    return PostMsgResult.handled();
                }
                Activity activity = host.getHostActivity();
                if (activity == null) {
                    NgWebviewLog.e(TAG, "openBrowser host activity null, skip");
                    return PostMsgResult.handled();
                }
                String webUrl = reqData.optString("webURL");
                NgWebviewLog.d(TAG, "openBrowser webURL=" + webUrl + " activity=" + activity);
                if (!(webUrl.startsWith("http://") || webUrl.startsWith("https://"))) {
                    webUrl = "http://" + webUrl;
                }
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(webUrl));
                // A missing handler app is only logged; the branch still reports handled.
                try {
                    activity.startActivity(intent);
                    NgWebviewLog.d(TAG, "openBrowser startActivity ok");
                } catch (ActivityNotFoundException e) {
                    NgWebviewLog.e(TAG, "openBrowser no app to open url: " + webUrl + ", e=" + e.toString());
                }
                NgWebviewLog.d(TAG, "openBrowser onJsCallback identifier=" + callbackId);
                return PostMsgResult.handled();
            } else if (ACTION_SAVEWEBIMAGE.equalsIgnoreCase(methodId)) {
                WebViewConfig wvParams = host.getConfig();
                // Independent WebView configurations skip saving entirely and return handled
                // without any callback to the page.
                if (wvParams != null && wvParams.isIndependentWebview()) {
                    return PostMsgResult.handled();
                }
                if (reqData == null) {
                    NgWebviewLog.e(TAG, "saveWebImage reqData is null");
                    return PostMsgResult.handled();
                }
                actions.onSaveWebImage(callbackId, reqData.optString("imageURL"));
                return PostMsgResult.handled();
            } else if (ACTION_SAVEWEBVIDEO.equalsIgnoreCase(methodId)) {
                // Same gating and null handling as saveWebImage, reading the videoURL key instead.
                WebViewConfig wvParams = host.getConfig();
                if (wvParams != null && wvParams.isIndependentWebview()) {
                    return PostMsgResult.handled();
                }
                if (reqData == null) {
                    NgWebviewLog.e(TAG, "saveWebVideo reqData is null");
                    return PostMsgResult.handled();
                }
                actions.onSaveWebVideo(callbackId, reqData.optString("videoURL"));
                return PostMsgResult.handled();
            } else if (ACTION_SURVEYUSERACTION.equalsIgnoreCase(methodId)) {
                if (reqData == null) {
                    NgWebviewLog.e(TAG, "surveyUserAction reqData is null");
                    return PostMsgResult.handled();
                }
                // Both survey branches reduce to onNativeCall: surveyUserAction passes reqData's
                // action field and surveyState its state field, each with the data field as
                // payload.
                actions.onNativeCall(reqData.optString("action"), reqData.optString("data"));
                return PostMsgResult.handled();
            } else if (ACTION_SURVEYSTATE.equalsIgnoreCase(methodId)) {
                if (reqData == null) {
                    NgWebviewLog.e(TAG, "surveyState reqData is null");
                    return PostMsgResult.handled();
                }
                actions.onNativeCall(reqData.optString("state"), reqData.optString("data"));
                return PostMsgResult.handled();
            } else if (ACTION_NOTIFY_NATIVE.equalsIgnoreCase(methodId)) {
                // Forwards the full raw string, not just reqData, so the dispatcher also sees
                // methodId and identifier.
                dispatcher.dispatch(jsData);
                return PostMsgResult.handled();
            } else if (ACTION_DEBUG_JS_LOG.equalsIgnoreCase(methodId)) {
                if (reqData == null) {
                    NgWebviewLog.e(TAG, "debug_js_log reqData is null");
                    return PostMsgResult.handled();
                }
                // The log text is read from a reqData key nested inside reqData and is only
                // written to the debug log.
                String jsLogStr = reqData.optString("reqData");
                NgWebviewLog.d(TAG, "jsLogStr: " + jsLogStr);
                return PostMsgResult.handled();
            } else if (ACTION_NATIVE_HTTP_REQUEST.equalsIgnoreCase(methodId)) {
                // Unlike most branches, there is no null check on reqData here; a null value is
                // passed through to onNativeHttpRequest.
                actions.onNativeHttpRequest(reqData, callbackId);
                return PostMsgResult.handled();
            } else if (ACTION_EXECUTE_EXTEND_FUNC.equalsIgnoreCase(methodId)) {
                // The work is posted to the UI thread, so handled is returned before the whitelist
                // decision is made or any dispatch happens.
                handleExecuteExtendFunc(jsData, reqData, callbackId);
                return PostMsgResult.handled();
            } else if (ACTION_SET_FLOATING_CLOSE_IMAGE.equalsIgnoreCase(methodId)) {
                if (reqData == null) {
                    NgWebviewLog.e(TAG, "setFloatingCloseImage reqData is null");
                    return PostMsgResult.handled();
                }
                actions.onSetFloatingCloseImage(reqData);
                return PostMsgResult.handled();
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "handle exception: " + e.getMessage());
            return PostMsgResult.handled();
        }
        // Reached only when methodId matches none of the known actions.
        return PostMsgResult.unhandled();
    }

    /**
     * Reports a wv_j2n trace event with the page's send time, the native receive time and methodId
     * when the feature is enabled, the page stamped _jsSendTime, and the delay meets the
     * configured threshold. For example, with a 100 ms threshold and a send time of 1000, a
     * receive time of 1150 gives 150 and reports, while 1050 gives 50 and does not. A missing or
     * non-positive _jsSendTime, or no WebView or event manager, means no report.
     */
    private void reportJ2nIfNeeded(JSONObject data, String methodId, long nativeReceiveTime) {
        try {
            WebViewLayeredConfigJsonManager layeredConfig = WebViewLayeredConfigJsonManager.getInstance();
            long jsSendTime = data.optLong("_jsSendTime", 0);
            UniWebView uniWv = host.getWebView();
            if (layeredConfig.isJ2nEffectiveEnabled() && jsSendTime > 0
                    && (nativeReceiveTime - jsSendTime) >= layeredConfig.getJ2nConfig().getReportThresholdMs()
                    && uniWv != null && uniWv.getEventManager() != null) {
                WVTraceEventManager eventMgr = uniWv.getEventManager();
                WVTraceEvent j2nEvent = eventMgr.createEvent("wv_j2n");
                j2nEvent.put("sendTime", jsSendTime);
                j2nEvent.put("receiveTime", nativeReceiveTime);
                j2nEvent.put("apiName", methodId);
                eventMgr.report(j2nEvent);
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "reportJ2n error: " + e.getMessage());
        }
    }

    /**
     * Decision order: with no channel methodId whitelist, or no entry or an empty array for this
     * channel, the message is dispatched unchecked. Otherwise methodId must appear in the
     * channel's array; then the current page URL is checked against domains from the locally
     * configured request URL whitelist or, when that is absent, through a remote whitelist file
     * handled by ChannelWhitelistVerify. Rejections reply via rejectExecuteExtendFunc instead of
     * dispatching.
     */
    private void handleExecuteExtendFunc(String jsData, JSONObject reqData, String callbackId) {
        host.runOnUiThreadSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    if (reqData == null) {
                        NgWebviewLog.e(TAG, "execute_extend_func reqData is null");
                        return;
                    }
                    WebViewConfig wvParams = host.getConfig();
                    if (wvParams == null) {
                        NgWebviewLog.e(TAG, "execute_extend_func wvParams is null");
                        return;
                    }
                    final String methodId = reqData.optString("methodId");
                    final String channel = reqData.optString("channel");
                    // callback_id is written into the shared reqData object, so it appears in
                    // rejection replies; the dispatched jsData string was fixed before this and
                    // does not contain it.
                    reqData.put("callback_id", callbackId);
                    if (TextUtils.isEmpty(wvParams.getChannelMethodIDWhiteList())) {
                        dispatcher.dispatch(jsData);
                        return;
                    }
                    // The whitelist is a JSON object keyed by channel, each value an array of
                    // allowed methodIds; with {"c1":["m1","m2"]}, channel c1 with m2 continues to
                    // the domain check, c1 with m3 is rejected, and channel c2 dispatches
                    // unchecked.
                    JSONObject WhiteList = new JSONObject(wvParams.getChannelMethodIDWhiteList());
                    if (!WhiteList.has(channel)) {
                        dispatcher.dispatch(jsData);
                        return;
                    }
                    JSONArray jsonArray = WhiteList.optJSONArray(channel);
                    if (jsonArray == null || jsonArray.length() == 0) {
                        dispatcher.dispatch(jsData);
                        return;
                    }
                    boolean isIn = false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (methodId.equals((String) jsonArray.get(i))) {
                            isIn = true;
                        }
                    }
                    if (!isIn) {
                        rejectExecuteExtendFunc(reqData, callbackId, "The methodId is not in the whitelist");
                        return;
                    }
                    UniWebView uniWv = host.getWebView();
                    if (uniWv == null) {
                        rejectExecuteExtendFunc(reqData, callbackId, "WebView is unavailable");
                        return;
                    }
                    // With a local request URL whitelist and a non-empty page URL and methodId,
                    // the domains listed for this channel and methodId are matched against the
                    // current URL; the first match allows dispatch, and this path always returns
                    // without the remote lookup.
                    if (uniWv != null && !TextUtils.isEmpty(wvParams.getRequestUrlWhitelist())
                            && !TextUtils.isEmpty(uniWv.getUrl()) && !TextUtils.isEmpty(methodId)) {
                        boolean isVerifySuccess = false;
                        for (String domain : ChannelWhitelistVerify.parseWhiteListOfDomain(wvParams.getRequestUrlWhitelist(), channel, methodId)) {
                            if (ChannelWhitelistVerify.isDomainMatched(uniWv.getUrl(), domain)) {
                                isVerifySuccess = true;
                                break;
                            }
                        }
                        if (isVerifySuccess) {
                            dispatcher.dispatch(jsData);
                        } else {
                            rejectExecuteExtendFunc(reqData, callbackId, "The domain is not in the whitelist");
                        }
                        return;
                    }
                    // Otherwise the remote whitelist file is located under the configured update
                    // CDN base when one is set, or else under a fixed base chosen by isOverseas.
                    String whitelistUrl;
                    if (!TextUtils.isEmpty(wvParams.getUpdateCDNUrl())) {
                        whitelistUrl = wvParams.getUpdateCDNUrl() + "/feature2/dm0.webview_whitelist.json";
                    } else {
                        if (wvParams.isOverseas()) {
                            whitelistUrl = "https://cdn-overseas.example/feature2/dm0.webview_whitelist.json";
                        } else {
                            whitelistUrl = "https://cdn-domestic.example/feature2/dm0.webview_whitelist.json";
                        }
                    }
                    if (uniWv != null) {
                        // The outcome is delivered through the callback rather than a return
                        // value: success dispatches the original message, failure sends the domain
                        // rejection reply.
                        ChannelWhitelistVerify.verifyChannelWhitelist(whitelistUrl,
                                channel, methodId, uniWv.getUrl(), new MethodIDWhiteListVerifyCallback() {
                            @Override
                            public void onVerifySuccess() {
                                dispatcher.dispatch(jsData);
                            }

                            @Override
                            public void onVerifyFailed() {
                                rejectExecuteExtendFunc(reqData, callbackId, "The domain is not in the whitelist");
                            }
                        });
                    }
                } catch (Exception e) {
                    NgWebviewLog.e(TAG, "execute_extend_func() Exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Mutates reqData in place and sends it back to the page: errorCode 40301 and errorMsg carry
     * the rejection reason while respCode and respMsg report success.
     */
    private void rejectExecuteExtendFunc(JSONObject reqData, String callbackId, String errorMsg) {
        try {
            reqData.put("errorCode", 40301);
            reqData.put("errorMsg", errorMsg);
            reqData.put("respCode", 0);
            reqData.put("respMsg", "success");
            actions.onJsCallback(callbackId, reqData.toString());
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "rejectExecuteExtendFunc(): " + e.getMessage());
        }
    }

    /**
     * Outcome of handle: handled is false only for unrecognised methodIds.
     */
    public static final class PostMsgResult {
        public final boolean handled;

        private PostMsgResult(boolean handled) {
            this.handled = handled;
        }

        /**
         * Creates a new instance on each call, so callers should read the handled field rather
         * than compare instances.
         */
        public static PostMsgResult handled() {
            return new PostMsgResult(true);
        }

        public static PostMsgResult unhandled() {
            return new PostMsgResult(false);
        }
    }

    /**
     * Host-implemented effects; handle calls at most one of these per message, and onJsCallback is
     * also reached later from the UI-thread whitelist path.
     */
    public interface Actions {
        void onCloseWebView(String data);
        void onJsCallback(String callbackId, String result);
        void onSaveWebImage(String callbackId, String content);
        void onSaveWebVideo(String callbackId, String content);
        void onNativeCall(String action, String data);
        void onNativeHttpRequest(JSONObject reqData, String callbackId);
        void onSetFloatingCloseImage(JSONObject reqData);
    }

    /**
     * Receives raw message strings for ngwebview_notify_native and for execute_extend_func
     * requests that pass or skip the whitelist checks.
     */
    public interface Dispatcher {
        void dispatch(String jsData);
    }
}
