/*
 * Closes a web view at most once per burst of requests and announces the close to the rest of the
 * SDK. A debounce gate accepts at most one close per second. After that, a runnable handed to the
 * host reads the config and the current URL, then sends up to five JSON events through
 * host.dispatchToSdk in a fixed order. It also calls the host's independent WebViewCallback, sets
 * NGWEBVIEW_STATUS to -1 and finally calls the caller's OnCloseComplete. Apart from the host, the
 * only shared state is the last accepted timestamp, which every caller of closeWebview sees. Each
 * event is built in its own try block, so a failure in one is logged and the later events still go
 * out.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * 共享:关闭 Webview 逻辑。
 * <p>
 * 执行关闭 Webview + 发送 NGWebViewClose 等事件 + 回调独立 WebViewCallback + 抖动过滤。
 */
public class SharedCloseHandler {

    private static final String TAG = "SharedCloseHandler";

    /**
     * Minimum gap in milliseconds between two accepted closes: a call 999 ms after the last
     * accepted one is dropped, and one at 1000 ms is accepted.
     */
    private static final long DEBOUNCE_INTERVAL_MS = 1000;

    /**
     * Supplies the config, web view, SDK handles and the UI-thread runner; it is set once in the
     * constructor.
     */
    private final WebViewHost host;

    // Tracks last successful closeWebview timestamp for debouncing
    private final AtomicLong lastExecutedTime = new AtomicLong(0);

    /**
     * Called inside the same runnable after all events have been dispatched, and only when the
     * config was non-null; it receives the closeSource string unchanged.
     */
    public interface OnCloseComplete {
        /**
         * 关闭完成后的回调（在 UI 线程执行）。
         *
         * @param closeSource "button" / "js" / "standaloneSDK"
         */
        void onCloseComplete(String closeSource);
    }

    /**
     * @param host 宿主接口实例
     */
    public SharedCloseHandler(WebViewHost host) {
        // Rejecting null here lets every later method call host without checks.
        if (host == null) {
            throw new IllegalArgumentException("host must not be null");
        }
        this.host = host;
    }

    /**
     * 执行关闭 Webview 逻辑。
     *
     * @param closeSource  "button" / "js" / "standaloneSDK"
     * @param floatingPos  float-data.floating 字段值（可为 null）
     * @param callbackData 透传回调数据（可为 null）
     * @param onComplete   关闭完成后的回调（可为 null）
     */
    public void closeWebview(String closeSource,
                             String floatingPos,
                             String callbackData,
                             OnCloseComplete onComplete) {
        // 抖动过滤：重复请求直接放弃（使用 CAS 保证原子性与时间戳一致）
        long now = System.currentTimeMillis();
        // Read once, so the compare-and-set below can detect another thread that accepted a close
        // in between.
        long last = lastExecutedTime.get();
        // Example: last accepted at 10000 and now 10400 gives 400 < 1000, so the call is dropped
        // with no event and no onComplete; the initial value 0 always lets the first call through.
        if (now - last < DEBOUNCE_INTERVAL_MS) {
            NgWebviewLog.d(TAG, "closeWebview debounced, skipping");
            return;
        }
        // Of several racing callers that read the same last value, only one can swap in its time,
        // and the others return. The timestamp is claimed here, before the UI work runs, so a
        // close that later finds no config still blocks further closes for a second.
        if (!lastExecutedTime.compareAndSet(last, now)) {
            NgWebviewLog.d(TAG, "closeWebview debounced (lost CAS), skipping");
            return;
        }

        NgWebviewLog.d(TAG, "closeWebview closeSource=" + closeSource);

        // All event building and callbacks happen inside this runnable, which is handed to the
        // host for the UI thread.
        host.runOnUiThreadSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    WebViewConfig config = host.getConfig();
                    // Without a config there is no webviewCtx or channel to report, so nothing is
                    // dispatched and onComplete is not called.
                    if (config == null) {
                        NgWebviewLog.d(TAG, "closeWebview config is null");
                        return;
                    }

                    UniWebView uniWebView = host.getWebView();
                    // A missing web view leaves the URL null, and dispatchNGWebViewClose then
                    // leaves out the URL key.
                    String currentUrl = uniWebView != null ? uniWebView.getUrl() : null;

                    // 1. 构建并分发 NGWebViewClose
                    dispatchNGWebViewClose(closeSource, floatingPos, config, currentUrl);

                    // 2. 构建并分发 ngwebviewCallbackToChannel（callbackChannel 非空时）
                    dispatchCallbackToChannel(closeSource, callbackData, config);

                    // 3. 构建并分发 onWebClose（gmbridge 时）
                    dispatchOnWebClose(config);

                    // 4. 构建并分发 NtCloseWebView（模拟成功结果）
                    dispatchNtCloseWebView();

                    // 5. 构建并分发 ngwebview_notify_native（closeWebView）
                    dispatchNotifyNativeClose(closeSource, config);

                    // 6. 通知调用方关闭完成
                    if (onComplete != null) {
                        onComplete.onCloseComplete(closeSource);
                    }
                } catch (Exception e) {
                    // Catches anything thrown by the host getters or by onComplete; the per-event
                    // methods already log their own failures.
                    NgWebviewLog.e(TAG, "closeWebview UI runnable exception: " + e.getMessage());
                }
            }
        });
    }

    // ========================
    // 具体构建 + 分发逻辑
    // ========================

    /**
     * 构建并分发 NGWebViewClose。
     * 通过 host.dispatchToSdk() 发送。
     */
    private void dispatchNGWebViewClose(String closeSource,
                                        String floatingPos,
                                        WebViewConfig config,
                                        String currentUrl) {
        try {
            JSONObject obj = new JSONObject();
            // Payload example: {methodId: NGWebViewClose, func: webview_close, URL: current page,
            // closeSource: js, webviewCtx: ..., floating: pos}; URL and floating appear only when
            // present.
            obj.put("methodId", "NGWebViewClose");
            obj.put("func", "webview_close");
            if (currentUrl != null) {
                obj.put("URL", currentUrl);
            }
            obj.put("closeSource", closeSource);
            obj.put("webviewCtx", config.getWebviewCtx());
            if (!TextUtils.isEmpty(floatingPos)) {
                obj.put("floating", floatingPos);
            }

            // 通过 host.dispatchToSdk() 发送
            host.dispatchToSdk(obj.toString());

            // 通过独立 WebViewCallback 回调视图信息（与 SDK 事件分发独立）
            WebViewCallback independentCallback = host.getIndependentCallback();
            // The independent callback gets the numeric close source from toCloseSourceInt (js
            // becomes 2) and the raw floatingPos, even when that is empty.
            if (independentCallback != null) {
                independentCallback.close(currentUrl, toCloseSourceInt(closeSource),
                        config.getWebviewCtx(), floatingPos);
            } else {
                NgWebviewLog.d(TAG, "webview_callback close is null");
            }

            // 设置 NGWEBVIEW_STATUS 属性为 -1
            SdkBase sdkBase = host.getSdkBase();
            if (sdkBase != null) {
                // The status is set after the event and the callback, and it is skipped if either
                // throws, because all three share one try block.
                sdkBase.setPropInt("NGWEBVIEW_STATUS", -1);
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "NGWebViewClose exception: " + e.getMessage());
        }
    }

    /**
     * 关闭时更新回调数据（当 callbackChannel 非空时）。
     * 使用 config.getCallbackChannel() 和 config.getExtraData()。
     */
    private void dispatchCallbackToChannel(String closeSource,
                                           String callbackData,
                                           WebViewConfig config) {
        // Only configs with a callback channel get this event; extraData is always included, and
        // callbackData only when it is non-empty.
        if (TextUtils.isEmpty(config.getCallbackChannel())) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("methodId", "ngwebviewCallbackToChannel");
            obj.put("channel", config.getCallbackChannel());
            obj.put("closeSource", closeSource);
            obj.put("extraData", config.getExtraData());
            if (!TextUtils.isEmpty(callbackData)) {
                obj.put("callbackData", callbackData);
            }
            host.dispatchToSdk(obj.toString());
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "ngwebviewCallbackToChannel exception: " + e.getMessage());
        }
    }

    /**
     * 关闭 webview 时发送 onWebClose（gmbridge 时），无需 "reqData"。
     */
    private void dispatchOnWebClose(WebViewConfig config) {
        // Sent only for gmbridge configs, and it carries nothing but its methodId.
        if (!config.isGmbridge()) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("methodId", "onWebClose");
            host.dispatchToSdk(obj.toString());
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "onWebClose exception: " + e.getMessage());
        }
    }

    /**
     * 构建并分发 NtCloseWebView（模拟成功结果）。
     * 使用 host.dispatchToSdk() 发送。
     */
    private void dispatchNtCloseWebView() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("methodId", "NtCloseWebView");
            // The result is the fixed string 0, reported without checking any outcome.
            obj.put("result", "0");
            host.dispatchToSdk(obj.toString());
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "NtCloseWebView exception: " + e.getMessage());
        }
    }

    /**
     * 通过 ngwebview_notify_native 通知关闭 WebView（closeWebView）。
     */
    private void dispatchNotifyNativeClose(String closeSource,
                                           WebViewConfig config) {
        try {
            JSONObject notifyObj = new JSONObject();
            notifyObj.put("methodId", "ngwebview_notify_native");
            // closeWebView is nested under reqData together with the source and webviewCtx, so the
            // outer message holds only methodId and reqData.
            JSONObject reqData = new JSONObject();
            reqData.put("methodId", "closeWebView");
            reqData.put("closeSource", closeSource);
            reqData.put("webviewCtx", config.getWebviewCtx());
            notifyObj.put("reqData", reqData);
            host.dispatchToSdk(notifyObj.toString());
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "ngwebview_notify_native exception: " + e.getMessage());
        }
    }

    /**
     * Maps a close source name to the numeric string the WebViewCallback receives: js to 2,
     * standaloneSDK to 3, and button, null or any other value to 1.
     */
    static String toCloseSourceInt(String closeSource) {
        if (closeSource == null) {
            return "1";
        }
        switch (closeSource) {
            case "js":
                return "2";
            case "standaloneSDK":
                return "3";
            case "button":
                return "1";
            default:
                return "1";
        }
    }
}
