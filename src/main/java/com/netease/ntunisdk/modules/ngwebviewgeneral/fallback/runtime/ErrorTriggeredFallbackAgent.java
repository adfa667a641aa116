/*
 * After a WebView load fails, marks the failed URL, or its host, in the shared
 * ErrorTriggeredRetryQueue singleton. The failures that count are a retryable network error, a
 * main-frame response of 500 or above, or an SSL error. Later GET requests to a marked URL or host
 * are then served by the injected executor from shouldInterceptRequest, not by the WebView's own
 * network stack. A main-frame failure also gets one delayed reload: the background HandlerThread
 * waits, then the main thread checks that the URL is still pending and still shown before calling
 * loadUrl. Start and done analytics events are paired through a per-URL in-flight counter. A
 * static CommonNet executor, created once by ensureCommonNetInitialized, serves the JSON bridge
 * requests of handleNativeHttpRequest on the background thread.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.netease.ntunisdk.evonet.CommonNet;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEvent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api.AbstractWebViewFallbackAgent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api.IWebResourceRequestExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.bridge.WebBridgeRequest;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.bridge.WebBridgeResponse;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.executor.CommonNetBridgeRequestExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.executor.OnFallbackResultListener;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.support.FallbackLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.util.FallbackUrlNormalizer;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ErrorTriggeredFallbackAgent extends AbstractWebViewFallbackAgent implements OnFallbackResultListener {

    private static final String TAG = "WebviewFallback";

    /**
     * Sent for each intercepted main-frame request; it also raises the in-flight counter that a
     * later done event must consume.
     */
    private static final String EVENT_FALLBACK_START = "wv_fallback_start";

    /**
     * Sent only when consumeInFlightMainFrame finds a matching start, so each start yields at most
     * one done event.
     */
    private static final String EVENT_FALLBACK_DONE = "wv_fallback_done";

    /**
     * Read only by onReceivedError; errors with any other code return at once, so they mark
     * nothing and schedule no reload.
     */
    private static final Set<Integer> RETRYABLE_ERROR_CODES;

    static {
        // WebView resource error codes treated as transient network failures
        Set<Integer> codes = new HashSet<>();
        codes.add(-1);
        codes.add(-2);
        codes.add(-6);
        codes.add(-7);
        codes.add(-8);
        codes.add(-11);
        codes.add(-15);
        codes.add(-16);
        RETRYABLE_ERROR_CODES = Collections.unmodifiableSet(codes);
    }

    /**
     * Wait before the posted reload runs; if the pending entry is removed or intercepted during
     * this window, the task returns without loading.
     */
    private static final long RETRY_DELAY_MS = 100;

    /**
     * Equals 2,097,152 and is compared with String.length(), so it counts UTF-16 chars, not bytes.
     * An oversized request body is rejected, while an oversized response body is truncated.
     */
    private static final int MAX_BODY_SIZE = 2 * 1024 * 1024;

    /**
     * Set before CommonNet init and reset to false if init throws, so that a later call can try
     * again.
     */
    private static final AtomicBoolean sCommonNetInitialized = new AtomicBoolean(false);

    /**
     * Static and shared by all agents. It stays null until CommonNet init succeeds, and
     * handleNativeHttpRequest answers with an error JSON while it is null.
     */
    private static volatile CommonNetBridgeRequestExecutor sCommonNetExecutor = null;

    /**
     * Called synchronously inside shouldInterceptRequest for every GET whose URL or host is
     * marked.
     */
    private final IWebResourceRequestExecutor executor;

    /**
     * Null when built through the two-argument constructor; the report methods then only log.
     */
    private final WVTraceEventManager eventManager;

    private final HandlerThread handlerThread;

    private final Handler mainHandler;

    /**
     * Runs the delayed retry checks and the native HTTP calls, so neither blocks the main thread.
     */
    private final Handler retryHandler;

    /**
     * Keyed by the raw URL, not the normalized one, with the number of started main-frame
     * fallbacks still awaiting a done event.
     */
    private final ConcurrentHashMap<String, AtomicInteger> mInFlightMainFrameCounts = new ConcurrentHashMap<>();

    /**
     * Held weakly so that the agent never keeps a destroyed WebView in memory.
     */
    private WeakReference<WebView> webViewRef;

    public ErrorTriggeredFallbackAgent(FallbackConfig config,
                                       IWebResourceRequestExecutor executor,
                                       WVTraceEventManager eventManager) {
        super(config);
        this.executor = executor;
        this.eventManager = eventManager;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.handlerThread = new HandlerThread("ErrorTriggeredFallback", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started first, because getLooper on the next line waits until the
        // thread's looper exists.
        this.handlerThread.start();
        this.retryHandler = new Handler(handlerThread.getLooper());

        if (FallbackLog.isDebug()) {
            FallbackLog.d(TAG, "ErrorTriggeredFallbackAgent created");
        }
    }

    public ErrorTriggeredFallbackAgent(FallbackConfig config, IWebResourceRequestExecutor executor) {
        this(config, executor, null);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null hands the request back to the WebView, which loads it normally.
        if (fallbackConfig == null || !fallbackConfig.isEnable()) {
            return null;
        }

        String method = request.getMethod();
        // Only GET is intercepted; POST and other methods always go to the WebView.
        if (!"GET".equalsIgnoreCase(method)) {
            return null;
        }

        String url = request.getUrl().toString();
        // The normalized form keys every queue lookup, while the raw URL is used for events and
        // the in-flight counter.
        String normalizedUrl = normalizeUrl(url);

        if (FallbackLog.isDebug()) {
            FallbackLog.d(TAG, "shouldInterceptRequest: " + url + ", normalized: " + normalizedUrl);
        }

        String domain = normalizeToHost(url);
        // Either mark is enough. For example, an SSL error on one page marks its host, and another
        // page on that host is intercepted even though that page never failed.
        boolean domainFallback = ErrorTriggeredRetryQueue.getInstance().shouldUseFallbackForDomain(domain);
        boolean urlFallback = ErrorTriggeredRetryQueue.getInstance().shouldUseFallback(normalizedUrl);

        if (!domainFallback && !urlFallback) {
            return null;
        }

        boolean isPending = ErrorTriggeredRetryQueue.getInstance().isPendingRetry(normalizedUrl);
        boolean isMainFrame = request.isForMainFrame();

        if (FallbackLog.isDebug()) {
            FallbackLog.i(TAG, "Intercepting fallback request: " + url
                    + ", domainFallback: " + domainFallback
                    + ", urlFallback: " + urlFallback
                    + ", isPendingRetry: " + isPending
                    + ", isMainFrame: " + isMainFrame);
        }

        // Marking before the executor runs makes isPendingRetry false, so a reload task still
        // queued in scheduleRetry returns without calling loadUrl.
        if (isPending) {
            ErrorTriggeredRetryQueue.getInstance().markIntercepted(normalizedUrl);
        }

        if (isMainFrame) {
            reportFallbackStart(url);
        }

        try {
            // Runs on the WebView's request thread and blocks it until the executor returns.
            WebResourceResponse response = executor.callRequest(view, request);
            
            // Only the pending entry is dropped; the URL stays in fallbackUrls, so later requests
            // for it keep going through the executor.
            if (isPending) {
                ErrorTriggeredRetryQueue.getInstance().remove(normalizedUrl);
            }
            
            return response;
        } catch (Exception e) {
            FallbackLog.e(TAG, "Fallback request failed: " + url, e);

            if (isPending) {
                ErrorTriggeredRetryQueue.getInstance().remove(normalizedUrl);
            }

            // A false result means no start remains for this URL, or onFallbackResult already
            // consumed it, so no second done event is sent; -99 marks exceptions caught here.
            if (isMainFrame && consumeInFlightMainFrame(url)) {
                reportFallbackDone(url, false, -99, "agent caught: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }

            // The WebView then loads the URL itself, after the fallback has failed.
            return null;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Applies to both main-frame and sub-resource requests, unlike onReceivedHttpError.
        if (!RETRYABLE_ERROR_CODES.contains(error.getErrorCode())) {
            return;
        }

        String url = request.getUrl().toString();
        String normalizedUrl = normalizeUrl(url);
        boolean isMainFrame = request.isForMainFrame();

        if (FallbackLog.isDebug()) {
            FallbackLog.i(TAG, "Received error for: " + url 
                    + ", code: " + error.getErrorCode()
                    + ", isMainFrame: " + isMainFrame);
        }

        // The URL already failed once and was to be served by fallback; scheduling another reload
        // here would repeat the error-and-reload cycle without end.
        if (ErrorTriggeredRetryQueue.getInstance().shouldUseFallback(normalizedUrl)) {
            if (FallbackLog.isDebug()) {
                FallbackLog.w(TAG, "URL already in fallback mode, skip retry to avoid infinite loop: " + url);
            }
            return;
        }

        // Puts the URL into fallbackUrls for good and creates a fresh pending entry that
        // scheduleRetry checks.
        ErrorTriggeredRetryQueue.getInstance().addPendingRetry(normalizedUrl);

        // Null for URLs without a scheme or host, which then mark no domain.
        String domain = normalizeToHostForDomainFallback(url);
        if (domain != null) {
            ErrorTriggeredRetryQueue.getInstance().addDomainFallback(domain);
            if (FallbackLog.isDebug()) {
                FallbackLog.i(TAG, "Domain fallback marked: " + domain + " (from: " + url + ")");
            }
        }

        // Only a main frame is reloaded; a failed sub-resource is served by the executor the next
        // time the page requests it.
        if (isMainFrame) {
            scheduleRetry(view, url, normalizedUrl);
        } else {
            if (FallbackLog.isDebug()) {
                FallbackLog.i(TAG, "Sub-resource error recorded, will use CommonNet next time: " + url);
            }
            ErrorTriggeredRetryQueue.getInstance().remove(normalizedUrl);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (!request.isForMainFrame()) {
            return;
        }

        int statusCode = errorResponse.getStatusCode();
        // For example, 404 returns here, while 502 or 503 go on to mark the URL and reload it.
        if (statusCode < 500) {
            return;
        }

        String url = request.getUrl().toString();
        String normalizedUrl = normalizeUrl(url);

        if (FallbackLog.isDebug()) {
            FallbackLog.i(TAG, "Received HTTP error for: " + url + ", status: " + statusCode);
        }

        if (ErrorTriggeredRetryQueue.getInstance().shouldUseFallback(normalizedUrl)) {
            if (FallbackLog.isDebug()) {
                FallbackLog.w(TAG, "URL already in fallback mode, skip retry to avoid infinite loop: " + url);
            }
            return;
        }

        ErrorTriggeredRetryQueue.getInstance().addPendingRetry(normalizedUrl);

        String domain = normalizeToHostForDomainFallback(url);
        if (domain != null) {
            ErrorTriggeredRetryQueue.getInstance().addDomainFallback(domain);
            if (FallbackLog.isDebug()) {
                FallbackLog.i(TAG, "Domain fallback marked (HTTP error): " + domain + " (from: " + url + ")");
            }
        }

        // Always reloads, because only main-frame requests reach this point.
        scheduleRetry(view, url, normalizedUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // An SSL error marks only the host, with no URL mark and no reload.
        String url = error.getUrl();
        if (TextUtils.isEmpty(url)) {
            if (FallbackLog.isDebug()) {
                FallbackLog.d(TAG, "onReceivedSslError: url is empty, skip");
            }
            return;
        }

        if (FallbackLog.isDebug()) {
            FallbackLog.i(TAG, "Received SSL error for: " + url
                    + ", primaryError: " + error.getPrimaryError());
        }

        String domain = normalizeToHostForDomainFallback(url);
        if (domain != null) {
            ErrorTriggeredRetryQueue.getInstance().addDomainFallback(domain);
            if (FallbackLog.isDebug()) {
                FallbackLog.i(TAG, "SSL error → domain fallback marked: " + domain);
            }
        }

        // Cancelling stops the load rather than going on past the certificate error; later
        // requests to the marked host go through the executor.
        handler.cancel();
    }

    @Override
    public void onWebViewDestroy() {
        if (FallbackLog.isDebug()) {
            FallbackLog.d(TAG, "onWebViewDestroy, cleaning up resources");
        }

        // Drops any reload still waiting on the delay, so none runs against the destroyed WebView.
        retryHandler.removeCallbacksAndMessages(null);
        // Clears only the singleton's pending entries; URL and domain marks stay for every WebView
        // in the process.
        ErrorTriggeredRetryQueue.getInstance().clear();
        mInFlightMainFrameCounts.clear();
        
        if (webViewRef != null) {
            webViewRef.clear();
            webViewRef = null;
        }

        if (handlerThread != null) {
            // quitSafely runs the messages already due and then ends the looper, so later posts to
            // retryHandler do not run.
            handlerThread.quitSafely();
        }
    }

    private boolean shouldHandleError(WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) {
            return false;
        }

        int errorCode = error.getErrorCode();
        return RETRYABLE_ERROR_CODES.contains(errorCode);
    }

    private void scheduleRetry(WebView view, String url, String normalizedUrl) {
        // Pending state is checked twice, after the delay and again on the main thread, because an
        // intercept or removal can happen between the two hops.
        retryHandler.postDelayed(() -> {
            if (!ErrorTriggeredRetryQueue.getInstance().isPendingRetry(normalizedUrl)) {
                if (FallbackLog.isDebug()) {
                    FallbackLog.d(TAG, "Retry cancelled or already processed: " + normalizedUrl);
                }
                return;
            }

            mainHandler.post(() -> {
                if (!ErrorTriggeredRetryQueue.getInstance().isPendingRetry(normalizedUrl)) {
                    if (FallbackLog.isDebug()) {
                        FallbackLog.d(TAG, "Retry cancelled before execution: " + normalizedUrl);
                    }
                    return;
                }

                // getUrl and loadUrl are called on the main thread, where the WebView must be
                // used.
                String currentUrl = view.getUrl();
                String currentNormalizedUrl = currentUrl != null ? normalizeUrl(currentUrl) : null;
                
                // If the user has navigated elsewhere, or getUrl gives null, the retry is dropped
                // and its pending entry removed.
                if (!normalizedUrl.equals(currentNormalizedUrl)) {
                    if (FallbackLog.isDebug()) {
                        FallbackLog.i(TAG, "URL changed, cancelling retry. Expected: " + normalizedUrl
                                + ", Actual: " + currentNormalizedUrl);
                    }
                    ErrorTriggeredRetryQueue.getInstance().remove(normalizedUrl);
                    return;
                }

                if (FallbackLog.isDebug()) {
                    FallbackLog.i(TAG, "Triggering retry for: " + url);
                }

                // The reloaded request finds the URL in fallbackUrls, so shouldInterceptRequest
                // serves it through the executor.
                view.loadUrl(url);
            });
        }, RETRY_DELAY_MS);
    }

    private String normalizeUrl(String url) {
        return FallbackUrlNormalizer.normalize(url);
    }

    private String normalizeToHost(String url) {
        return FallbackUrlNormalizer.normalizeToHost(url);
    }

    /**
     * Returns null for inputs such as about:blank, which has a scheme but no host, and for any
     * parse exception; callers then mark no domain.
     */
    private String normalizeToHostForDomainFallback(String url) {
        try {
            Uri parsed = Uri.parse(url);
            String scheme = parsed.getScheme();
            String host = parsed.getHost();
            if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
                return null;
            }
            return normalizeToHost(url);
        } catch (Exception e) {
            FallbackLog.e(TAG, "normalizeToHostForDomainFallback error: " + url, e);
            return null;
        }
    }


    private void reportFallbackStart(String url) {
        // Counts the start even when eventManager is null, so the pairing with done still holds.
        incrementInFlightMainFrame(url);

        if (FallbackLog.isDebug()) {
            FallbackLog.d(TAG, "Analytics: " + EVENT_FALLBACK_START + ", url: " + url);
        }

        if (eventManager == null) {
            return;
        }

        try {
            eventManager.report(eventManager.createEvent(EVENT_FALLBACK_START)
                    .setUrl(url)
                    .put("time", System.currentTimeMillis())
            );
        } catch (Exception e) {
            FallbackLog.e(TAG, "reportFallbackStart failed", e);
        }
    }

    private void reportFallbackDone(String url, boolean success, int code, String errorMessage) {
        if (FallbackLog.isDebug()) {
            FallbackLog.d(TAG, "Analytics: " + EVENT_FALLBACK_DONE + ", url: " + url
                    + ", success: " + success + ", code: " + code + ", errorMsg: " + errorMessage);
        }

        if (eventManager == null) {
            return;
        }

        try {
            WVTraceEvent event =
                    eventManager.createEvent(EVENT_FALLBACK_DONE)
                            .setUrl(url)
                            .put("time", System.currentTimeMillis())
                            .put("success", success)
                            .put("code", code);
            // The errorMsg key is added only for a non-null message.
            if (errorMessage != null) {
                event.put("errorMsg", errorMessage);
            }
            eventManager.report(event);
        } catch (Exception e) {
            FallbackLog.e(TAG, "reportFallbackDone failed", e);
        }
    }

    @Override
    public void onFallbackResult(String url, boolean success, int returnCode, String errorMsg) {
        // Results for a URL with no counted start, such as a sub-resource, are dropped without a
        // done event.
        if (!consumeInFlightMainFrame(url)) {
            return;
        }
        reportFallbackDone(url, success, returnCode, errorMsg);
    }

    private void incrementInFlightMainFrame(String url) {
        // Uses get and then putIfAbsent, so two threads starting the same URL share one counter;
        // two starts leave it at 2.
        AtomicInteger counter = mInFlightMainFrameCounts.get(url);
        if (counter == null) {
            counter = new AtomicInteger(0);
            AtomicInteger prev = mInFlightMainFrameCounts.putIfAbsent(url, counter);
            if (prev != null) {
                counter = prev;
            }
        }
        counter.incrementAndGet();
    }

    private boolean consumeInFlightMainFrame(String url) {
        AtomicInteger counter = mInFlightMainFrameCounts.get(url);
        if (counter == null) {
            return false;
        }
        // For example, a count of 1 goes to 0, the entry is removed and true is returned; a second
        // call finds no entry and returns false. remove(url, counter) removes the entry only if
        // that counter is still the one mapped.
        int remaining = counter.decrementAndGet();
        if (remaining <= 0) {
            mInFlightMainFrameCounts.remove(url, counter);
        }
        return remaining >= 0;
    }

    public static void ensureCommonNetInitialized(Context context, String gameId, int channelType) {
        // Fast path once init has succeeded.
        if (sCommonNetInitialized.get()) {
            return;
        }
        // The flag stays false here, so a later call with a game id can still initialise.
        if (TextUtils.isEmpty(gameId)) {
            FallbackLog.w(TAG, "jfGameId is empty, skip CommonNet init");
            return;
        }
        // Only the thread that wins compareAndSet runs init; racing callers return without waiting
        // for it.
        if (sCommonNetInitialized.compareAndSet(false, true)) {
            try {
                boolean isDebug = NgWebviewLog.isDebug;
                if (FallbackLog.isDebug()) {
                    FallbackLog.d(TAG, "Initializing CommonNet, jfGameId: " + gameId + ", publishArea: " + channelType + ", isDebug: " + isDebug);
                }
                CommonNet.getInstance().init(context.getApplicationContext(), gameId, channelType, isDebug);
                FallbackConfig config = new FallbackConfig();
                // Built with a new default FallbackConfig, not with this agent's config.
                sCommonNetExecutor = new CommonNetBridgeRequestExecutor(config);
            } catch (Throwable t) {
                FallbackLog.e(TAG, "CommonNet init failed", t);
                // sCommonNetExecutor may stay null; resetting the flag lets the next call retry
                // the init.
                sCommonNetInitialized.set(false);
            }
        }
    }

    public void setWebView(WebView webView) {
        this.webViewRef = new WeakReference<>(webView);
    }

    @Override
    public void handleNativeHttpRequest(JSONObject params, String requestId, final NativeHttpRequestCallback callback) {
        // Answers synchronously on the caller's thread, while the success path answers later on
        // the background thread.
        if (sCommonNetExecutor == null) {
            FallbackLog.e(TAG, "CommonNet executor not initialized");
            callback.onResult(requestId, "{\"code\":-1,\"httpCode\":-1,\"body\":\"\",\"headers\":{},\"errorMessage\":\"CommonNet not initialized\"}");
            return;
        }

        try {
            // Missing fields default to GET, an empty url, a null body and a timeout of -1; header
            // values are read as strings.
            String method = params.optString("method", "GET");
            String url = params.optString("url", "");
            String body = params.optString("body", null);
            int timeout = params.optInt("timeout", -1);

            Map<String, String> headers = new HashMap<>();
            JSONObject headersJson = params.optJSONObject("headers");
            if (headersJson != null) {
                Iterator<String> keys = headersJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    headers.put(key, headersJson.optString(key, ""));
                }
            }

            if (TextUtils.isEmpty(url)) {
                FallbackLog.e(TAG, "nativeHttpRequest url is empty");
                callback.onResult(requestId, "{\"code\":-1,\"httpCode\":-1,\"body\":\"\",\"headers\":{},\"errorMessage\":\"url is empty\"}");
                return;
            }

            // An oversized body is rejected before any network call is made.
            if (body != null && body.length() > MAX_BODY_SIZE) {
                FallbackLog.w(TAG, "nativeHttpRequest body size exceeds limit: " + body.length());
                callback.onResult(requestId, "{\"code\":-1,\"httpCode\":-1,\"body\":\"\",\"headers\":{},\"errorMessage\":\"body size exceeds limit\"}");
                return;
            }

            if (FallbackLog.isDebug()) {
                FallbackLog.d(TAG, "nativeHttpRequest method: " + method + ", url: " + url + ", timeout: " + timeout);
            }

            final WebBridgeRequest bridgeRequest = new WebBridgeRequest(url, method, body, headers, timeout);

            // The executor and the callback both run on the background HandlerThread, not on the
            // caller's thread.
            retryHandler.post(() -> {
                WebBridgeResponse response;
                try {
                    response = sCommonNetExecutor.callRequest(null, bridgeRequest);
                } catch (Exception e) {
                    FallbackLog.e(TAG, "nativeHttpRequest execute error: " + e.getMessage());
                    // Exceptions become an error response, so the callback is still called exactly
                    // once.
                    response = WebBridgeResponse.error(-1, e.getMessage() != null ? e.getMessage() : "Unknown error");
                }

                if (response == null) {
                    response = WebBridgeResponse.error(-1, "Executor returned null");
                }

                // Keeps the first MAX_BODY_SIZE chars and rebuilds the response with the same HTTP
                // code and headers.
                if (response.getBody().length() > MAX_BODY_SIZE) {
                    FallbackLog.w(TAG, "nativeHttpRequest response body truncated");
                    response = WebBridgeResponse.success(
                            response.getHttpCode(),
                            response.getBody().substring(0, MAX_BODY_SIZE),
                            response.getHeaders()
                    );
                }

                String result = response.toJson();
                if (FallbackLog.isDebug()) {
                    FallbackLog.d(TAG, "nativeHttpRequest response: " + result);
                }
                callback.onResult(requestId, result);
            });

        } catch (Exception e) {
            FallbackLog.e(TAG, "nativeHttpRequest parse error: " + e.getMessage());
            // Reached when a parameter read or the request construction throws, before anything is
            // posted.
            callback.onResult(requestId, "{\"code\":-1,\"httpCode\":-1,\"body\":\"\",\"headers\":{},\"errorMessage\":\"" + e.getMessage() + "\"}");
        }
    }
}
