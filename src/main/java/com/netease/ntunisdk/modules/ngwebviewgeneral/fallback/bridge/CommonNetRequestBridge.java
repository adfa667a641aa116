/*
 * Gives JavaScript a request method that runs HTTP calls through CommonNetBridgeRequestExecutor on
 * a private thread pool and answers later. request() checks the body size, parses the headers and
 * builds a WebBridgeRequest on the calling thread. A pool task then runs the executor, truncates
 * an oversized response and passes it to callbackToJs. callbackToJs escapes the result and posts a
 * window.UniSDKNativeCallback call to the WebView's thread. The WebView is held weakly. destroy()
 * stops the pool and drops both the WebView reference and the executor, and callbacks are skipped
 * after that.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.bridge;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.executor.CommonNetBridgeRequestExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.support.FallbackLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 发起POST请求的JS 桥
 * 此类供JS调用， 请勿删除任何方法及方法内的代码。
 * </p>
 *
 * @see CommonNetBridgeRequestExecutor
 */
public class CommonNetRequestBridge {

    /**
     * JS bridge 名字
     */
    public static final String BRIDGE_NAME = "CommonNetRequestBridge";

    // 用于JS桥callback
    private static final String JS_CALLBACK_FUNCTION = "window.UniSDKNativeCallback";

    /**
     * Compared against String.length(), so the limit counts chars, not bytes: 2 * 1024 * 1024 =
     * 2,097,152. It caps both incoming request bodies and outgoing response bodies.
     */
    private static final int MAX_BODY_SIZE = 2 * 1024 * 1024; // 2MB

    private static final String TAG = "WebviewFallback";

    private final ExecutorService threadPool;

    /**
     * Held weakly so the bridge does not keep the WebView alive. destroy() sets it to null, and
     * callbackToJs checks for that.
     */
    private WeakReference<WebView> webViewRef;

    /**
     * Not final, so destroy() can null it. Pool tasks read it once into a local before using it.
     */
    private CommonNetBridgeRequestExecutor commonNetBridgeRequestExecutor;

    public CommonNetRequestBridge(WeakReference<WebView> webViewRef,
            CommonNetBridgeRequestExecutor executor) {
        // Runs 4 core threads and at most 16, with a queue of 64; extra threads are dropped after
        // 60 s idle. When all 16 are busy and the queue is full, CallerRunsPolicy runs the task on
        // the calling thread instead of rejecting it. After shutdown, that policy silently
        // discards new tasks, so no callback reaches JS for them.
        this.threadPool = new ThreadPoolExecutor(
                4, 16, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(64),
                new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger(1);
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "CommonNet-Bridge-" + count.getAndIncrement());
                        // Daemon threads do not keep the process alive on exit.
                        t.setDaemon(true);
                        return t;
                    }
                },
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
        this.webViewRef = webViewRef;
        this.commonNetBridgeRequestExecutor = executor;
    }

    /**
     * 发起HTTP请求 异步响应
     * 该方法在子线程中执行，禁止在方法内使用WebView API
     *
     * @param url         请求的URL
     * @param method      请求方式
     * @param body        请求的body
     * @param headersJson 请求头信息，JSON格式：{"key1":"value1","key2":"value2"}
     * @param callbackId  回调会传递JS的callbackId
     */
    @JavascriptInterface
    public void request(String url, String method, String body, String headersJson, String callbackId) {
        if (FallbackLog.isDebug()) {
            FallbackLog.d(TAG, "post called" +
                    ", url: " + url +
                    ", method: " + method +
                    ", callbackId: " + callbackId +
                    ", bodyLength: " + (body != null ? body.length() : 0));
        }

        // 校验body大小
        if (body != null && body.length() > MAX_BODY_SIZE) {
            FallbackLog.w(TAG, "body size exceeds limit: " + body.length() + " > " + MAX_BODY_SIZE);
            callbackToJs(callbackId, WebBridgeResponse.error(-1, "body size exceeds limit"));
            return;
        }

        // 解析headers
        Map<String, String> headers = parseHeaders(headersJson);

        // A null url becomes "" and a null method defaults to "POST". The body may stay null.
        WebBridgeRequest request = new WebBridgeRequest(
                url != null ? url : "",
                method != null ? method : "POST",
                body,
                headers
        );

        threadPool.execute(() -> {
            WebBridgeResponse response;
            try {
                // destroy()后executor可能为null — 返回错误而非NPE
                CommonNetBridgeRequestExecutor executor = commonNetBridgeRequestExecutor;
                if (executor == null) {
                    response = WebBridgeResponse.error(-1, "Bridge already destroyed");
                } else {
                    // The WebView argument is null because this runs on a pool thread, where
                    // WebView APIs must not be used.
                    response = executor.callRequest(null, request);
                    if (response == null) {
                        response = WebBridgeResponse.error(-1, "Executor returned null");
                    }
                }
            } catch (Exception e) {
                FallbackLog.e(TAG, "post execute error, url: " + url, e);
                // Any exception becomes a code -1 error response, using its message or "Unknown
                // error" when the message is null.
                response = WebBridgeResponse.error(-1, e.getMessage() != null ? e.getMessage() : "Unknown error");
            }
            // 响应大小校验
            response = truncateResponseIfNeeded(response);
            callbackToJs(callbackId, response);
        });
    }

    private WebBridgeResponse truncateResponseIfNeeded(WebBridgeResponse response) {
        // A 3,000,000-char body is cut to its first 2,097,152 chars. It is rebuilt through
        // success(), so httpCode and headers are kept, code becomes 0 and errorMessage becomes
        // empty.
        if (response.getBody().length() > MAX_BODY_SIZE) {
            FallbackLog.w(TAG, "response body truncated, original length: " + response.getBody().length());
            String truncatedBody = response.getBody().substring(0, MAX_BODY_SIZE);
            return WebBridgeResponse.success(response.getHttpCode(), truncatedBody, response.getHeaders());
        }
        return response;
    }

    /**
     * 通过 evaluateJavascript 回调 JS
     */
    private void callbackToJs(String callbackId, WebBridgeResponse response) {
        // With no callbackId there is nothing to address in JS. The request has still been
        // executed, but its result is only logged.
        if (TextUtils.isEmpty(callbackId)) {
            FallbackLog.w(TAG, "callbackId is empty, skip callback");
            return;
        }

        WebView webView = webViewRef != null ? webViewRef.get() : null;
        if (webView == null) {
            FallbackLog.w(TAG, "WebView already destroyed, skip callback for callbackId: " + callbackId);
            return;
        }

        // callbackId 来自JS调用方，同样转义
        String escapedCallbackId = callbackId.replace("\\", "\\\\").replace("'", "\\'");
        String jsonStr = response.toJson();
        // 转义 JSON 中的反斜杠和单引号，防止 JS 字符串断裂及注入
        String escapedJson = jsonStr.replace("\\", "\\\\").replace("'", "\\'");
        // Produces window.UniSDKNativeCallback('<id>', '<json>'), with both arguments as
        // single-quoted JS strings.
        String js = JS_CALLBACK_FUNCTION + "('" + escapedCallbackId + "', '" + escapedJson + "')";

        // 切回主线程执行JS
        webView.post(() -> {
            // 再次检查 WebView 是否存活（post 后可能已被销毁）
            WebView wv = webViewRef != null ? webViewRef.get() : null;
            // The lookup is repeated because destroy() may clear the reference between post() and
            // this runnable running.
            if (wv != null) {
                wv.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Returns an empty map for null, empty or malformed JSON, since the JSONObject constructor
     * throws before any key is read. Each value is stored through optString, so non-string JSON
     * values arrive in string form.
     */
    private Map<String, String> parseHeaders(String headersJson) {
        Map<String, String> headers = new HashMap<>();
        if (TextUtils.isEmpty(headersJson)) {
            return headers;
        }

        try {
            JSONObject jsonObject = new JSONObject(headersJson);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                headers.put(key, jsonObject.optString(key, ""));
            }
        } catch (JSONException e) {
            FallbackLog.w(TAG, "Failed to parse headersJson: " + e.getMessage());
        }
        return headers;
    }

    /**
     * shutdown() lets running and queued tasks finish. Once the fields below are cleared, those
     * tasks either return a "Bridge already destroyed" error or skip their JS callback because the
     * WebView reference is gone.
     */
    public void destroy() {
        FallbackLog.d(TAG, "destroy");
        threadPool.shutdown();
        if (webViewRef != null) {
            webViewRef.clear();
            webViewRef = null;
        }
        commonNetBridgeRequestExecutor = null;
    }
}
