/*
 * Routes JSON messages from the web page to the SDK side by their top-level methodId, and tells
 * the caller whether it consumed them. route parses the message and reads source and module from
 * reqData. For most ids it forwards to ModulesManager when both source and module are set or there
 * is no SdkBase, and to SdkBase otherwise. Some SdkBase paths first add webviewCtx from the host
 * config. Three ids are handed back by returning false; every other id, a parse failure, or a host
 * with neither handle returns true.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.WebViewProxy;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import org.json.JSONObject;

/**
 * 共享:扩展功能路由。
 */
public class SharedExtendFuncRouter {

    private static final String TAG = "SharedExtendFuncRouter";

    private final WebViewHost host;

    /**
     * The host is stored as given; route calls it without a null check.
     */
    public SharedExtendFuncRouter(WebViewHost host) {
        this.host = host;
    }

    /**
     * 路由扩展功能消息。
     *
     * @param msg JSON 格式的消息字符串
     * @return true: 本类消耗消息，调用方应直接 return true
     * false: 本类不处理，调用方应走各自上游逻辑
     */
    public boolean route(String msg) {
        SdkBase sdkBase = host.getSdkBase();
        ModulesManager modulesManager = host.getModulesManager();

        // With neither target there is nowhere to send the message, so it is reported as consumed
        // and dropped without being parsed.
        if (modulesManager == null && sdkBase == null) {
            return true;
        }

        try {
            // Invalid JSON throws here and lands in the catch below, which also returns true.
            JSONObject json = new JSONObject(msg);
            JSONObject reqData = json.optJSONObject("reqData");
            String methodId = json.optString("methodId");
            // source and module stay empty when reqData is absent, which sends most routes to
            // SdkBase when one exists.
            String module = "";
            String source = "";

            if (reqData != null) {
                source = reqData.optString("source");
                module = reqData.optString("module");
            }

            // Ids are matched against the top-level methodId; an empty or missing id falls through
            // to default.
            switch (methodId) {
                // 由调用方处理的方法id，返回false
                case "NGWebviewClearCache":
                case "handleOnActivityResult":
                case "execute_extend_func":
                    // Returning false hands these three ids back to the caller's own logic.
                    return false;

                case "methodId_traceEvent":
                    if (sdkBase != null) {
                        sdkBase.ntExtendFunc(msg);
                    }
                    return true;

                case "ngwebview_notify_native": {
                    if (reqData == null) {
                        NgWebviewLog.e(TAG, "ngwebview_notify_native reqData is null");
                        return true;
                    }
                    String rMethodId = reqData.optString("methodId");
                    // The page's identifier is copied into callback_id before forwarding, so the
                    // receiver sees it under both keys.
                    json.put("callback_id", json.optString("identifier"));

                    // A non-empty inner methodId makes this a request, sent through extendFunc or
                    // ntExtendFunc. Without one it is treated as a callback reply, sent through
                    // callback or extendFuncCall with webviewCtx added.
                    if (!TextUtils.isEmpty(rMethodId)) {
                        // Example: with source and module both set, the message goes to
                        // ModulesManager; with either missing and an SdkBase present, it goes to
                        // SdkBase. With no SdkBase, ModulesManager is used even when source and
                        // module are empty, and if that is null too nothing is sent.
                        if ((!TextUtils.isEmpty(source) && !TextUtils.isEmpty(module)) || sdkBase == null) {
                            if (modulesManager != null) {
                                modulesManager.extendFunc(source, module, json.toString());
                            }
                        } else {
                            sdkBase.ntExtendFunc(json.toString());
                        }
                    } else {
                        if ((!TextUtils.isEmpty(source) && !TextUtils.isEmpty(module)) || sdkBase == null) {
                            if (modulesManager != null) {
                                modulesManager.callback(source, module, json.toString());
                            }
                        } else {
                            putWebviewCtx(json);
                            sdkBase.extendFuncCall(json.toString());
                        }
                    }

                    // 回调通知接收方
                    WebViewCallback independentCallback = host.getIndependentCallback();
                    if (independentCallback != null) {
                        // After forwarding, the independent callback is told in every branch
                        // above, with the identifier and the inner reqData.
                        independentCallback.notifyNative(json.optString("identifier"), reqData.toString());
                    } else {
                        NgWebviewLog.d(TAG, "webview_callback notifyNative is null");
                    }
                    return true;
                }

                case "ngwebviewCallbackToChannel":
                    if (sdkBase != null) {
                        sdkBase.ntExtendFunc(msg);
                    }
                    return true;

                case "OnWebViewNativeCall": {
                    // The call goes to the WebViewProxy callback interface only when an SdkBase
                    // exists; a missing proxy or interface skips it silently.
                    String action = json.optString("action");
                    String data = json.optString("data");
                    if (sdkBase != null) {
                        try {
                            WebViewProxy wvProxy = WebViewProxy.getInstance();
                            if (wvProxy != null && wvProxy.getCallbackInterface() != null) {
                                wvProxy.getCallbackInterface().nativeCall(action, data);
                            }
                        } catch (Exception e) {
                            NgWebviewLog.w(TAG, "nativeCall failed, Activity may be destroyed: "
                                    + e.getMessage());
                        }
                    }
                    return true;
                }

                case "ModuleBaseReInit":
                    if (sdkBase != null) {
                        sdkBase.ntExtendFunc(msg);
                    }
                    return true;

                case "gmbridge_show_notice": {
                    if (reqData == null) {
                        NgWebviewLog.e(TAG, "gmbridge_show_notice reqData is null");
                        return true;
                    }
                    // Only the nested req_share_data object is forwarded, tagged with callback_id;
                    // missing reqData or req_share_data is logged and still reported as consumed.
                    JSONObject noticeJson = reqData.optJSONObject("req_share_data");
                    if (noticeJson == null) {
                        NgWebviewLog.e(TAG, "gmbridge_show_notice req_share_data is null");
                        return true;
                    }
                    noticeJson.put("callback_id", json.optString("identifier"));
                    // This route has no ModulesManager path: when source and module are both set,
                    // or there is no SdkBase, the notice is dropped.
                    if ((TextUtils.isEmpty(source) || TextUtils.isEmpty(module)) && sdkBase != null) {
                        sdkBase.ntExtendFunc(noticeJson.toString());
                    }
                    return true;
                }

                default:
                    // Unknown ids use the same split as a callback reply: the raw msg goes to
                    // ModulesManager, otherwise SdkBase gets the parsed JSON with webviewCtx
                    // added.
                    if ((!TextUtils.isEmpty(source) && !TextUtils.isEmpty(module)) || sdkBase == null) {
                        if (modulesManager != null) {
                            modulesManager.callback(source, module, msg);
                        }
                    } else {
                        putWebviewCtx(json);
                        sdkBase.extendFuncCall(json.toString());
                    }
                    return true;
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "route exception: " + e.getMessage());
            return true;
        }
    }

    /**
     * 将 webviewCtx 写入 JSON（配置中有值时）。
     */
    private void putWebviewCtx(JSONObject json) throws Exception {
        // A missing config or a null webviewCtx leaves the JSON unchanged; a webviewCtx key
        // already sent by the page is overwritten.
        WebViewConfig config = host.getConfig();
        if (config != null && config.getWebviewCtx() != null) {
            json.put("webviewCtx", config.getWebviewCtx());
        }
    }
}
