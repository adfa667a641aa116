/*
 * Bridges requests from the page to the SDK through the shared host. report wraps a trace event in
 * a JSON message for dispatchToSdk. handleWebViewCallback parses the page's JSON and picks a path
 * by substring match on its "func" field. It then forwards music commands, passes intercepted game
 * URLs to the SDK, or splits jsbridge URLs into a message id and data for the NativeCallHandler.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共享的回调处理器
 * 处理WebView和H5游戏的回调事件
 */
public class SharedCallbackHandler {

    private static final String TAG = "SharedCallbackHandler";

    /**
     * 原生方法调用的回调接口（JavaScript → Native）
     * 接收来自 JavaScript 的原生方法调用
     */
    public interface NativeCallHandler {
        void onNativeCall(String msgId, String data);
    }

    private final WebViewHost host;
    /**
     * May be null; jsbridge messages are then parsed and dropped.
     */
    private final NativeCallHandler nativeCallHandler;
    
    public SharedCallbackHandler(WebViewHost host, NativeCallHandler nativeCallHandler) {
        this.host = host;
        this.nativeCallHandler = nativeCallHandler;
    }
    
    /**
     * 处理WebView上报事件
     * 包装为 traceEvent 转发给 SDK
     */
    public void report(String data) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", "methodId_traceEvent");
            // The event text is stored as a string value, not parsed, so any JSON inside it
            // arrives escaped.
            jsonObject.put("event", data);
            host.dispatchToSdk(jsonObject.toString());
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "report error: " + e.getMessage());
        }
    }
    
    /**
     * 处理WebView回调
     * 解析前端传来的 URL，区分媒体指令、通用 URL 指令和 JSBridge 协议
     *
     * @param data 前端传来的 JSON 参数
     * @param callback 前端回调
     */
    public void handleWebViewCallback(String data, String callback) {
        WebViewConfig cfg = host.getConfig();
        String intercept_schemes = null;

        try {
            if (cfg != null) {
                intercept_schemes = cfg.getIntercept_schemes();
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", "NGWebViewOpenURL");
            // A data string that is not a JSON object throws JSONException, which is logged below,
            // and nothing is dispatched.
            JSONObject jsonObjectFirst = new JSONObject(data);
            String func = jsonObjectFirst.optString("func");

            // contains is a substring test, so any func name holding "GameMusic" takes this
            // branch, and it is checked before interceptUrl.
            if (func.contains("GameMusic")) {
                String params = jsonObjectFirst.optString("params");
                jsonObject.put("func", func);
                jsonObject.put("params", params);
                jsonObject.put("callback", callback);
                // The SDK receives the page's JSON string exactly as it was passed in.
                host.dispatchToSdk(data);
                
            } else if (func.contains("interceptUrl")) {
                // 视配置情况进行 url 拦截
                if(!TextUtils.isEmpty(intercept_schemes)){
                    String params = jsonObjectFirst.optString("params");

                    // Schemes are split on commas with no trimming, and the break below means only
                    // the first scheme that prefixes the URL is handled.
                    String[] schemes = intercept_schemes.split(",");
                    for (String scheme : schemes) {
                        if (params.startsWith(scheme)) {
                            // A matching scheme that starts with neither of these two prefixes is
                            // still consumed by the break, and nothing is dispatched.
                            if (params.startsWith("idvurl://")) {
                                // 分服链接传给 SDK 进行处理
                                jsonObject.put("gameHandleURL", params);
                                host.dispatchToSdk(jsonObject.toString());

                            }else if (params.startsWith("unisdk-jsbridge://")) {
                                // unisdk-jsbridge://msg/消息id?data=数据&random=随机值
                                int prefix1Len = "://msg/".length();
                                int prefix2Len = "?data=".length();
                                int prefix3Len = "&random=".length();

                                int msgFlag = params.indexOf("://msg/");
                                int dataFlag = params.indexOf("?data=");
                                int random = params.indexOf("&random=");
                                if (msgFlag >= 0 && dataFlag >= msgFlag && random > dataFlag) {
                                    String msgId = params.substring(msgFlag + prefix1Len, dataFlag);
                                    String data_ = params.substring(dataFlag + prefix2Len, random);
                                    if (nativeCallHandler != null) {
                                        nativeCallHandler.onNativeCall(msgId, data_);
                                    }
                                } else {
                                    NgWebviewLog.e(TAG, "invalid jsbridge url: " + params);
                                }
                            }
                            break;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            NgWebviewLog.e(TAG, "handleWebViewCallback JSONException: " + e.getMessage());
        }
    }
}
