/*
 * Builds a WebView whose settings, loading events and URL decisions are driven by an optional
 * WebViewConfig and reported to a replaceable WebViewCallbackOfUniSDK. The constructor wires
 * everything before the view is used: a UniWebViewClient that decides URL loads through
 * interceptUrl and carries three client contracts (page events, OfflineResourceClient, the
 * fallback agent), plus a WebChromeClient forwarding progress and full-screen views. interceptUrl
 * asks the host first, then tries the config's intercept schemes, PDF paths and the
 * set_window_size path in that order, returning false to let the page load. Host callbacks can be
 * swapped at any time, and onDestroy tears the client and view down in a fixed order.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallbackOfUniSDK;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.NgWebViewInitializer;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api.AbstractWebViewFallbackAgent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api.FallbackAgentFactory;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.OfflineResourceClient;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebChromeClient;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page of a float view or a web view activity: a WebView set up from the page's config (script,
 * storage, user agent, cookies), whose loading, errors and URL requests go to the host's
 * WebViewCallbackOfUniSDK; its requests may be served from offline copies and retried on the
 * fallback hosts, and the page's nativeHttpRequest goes through the fallback agent. A URL with one of the config's intercept schemes, a PDF (when the
 * page may show one) and csa/set_window_size are taken over instead of loaded.
 */
public class UniWebView extends WebView {
    private static final String TAG = "UniWebView";

    /** A URL that the page asked for and that the host handles: {"func":"interceptUrl","params":url}. */
    public interface UniWebViewCallback {
        /**
         * In the shown code jsMethod is always passed as an empty string.
         */
        void callback(String jsonRes, String jsMethod);
    }

    /**
     * Called from the client contract when the page's render process dies; with no listener set,
     * nothing else in this class reacts to it.
     */
    public interface RenderProcessGoneListener {
        void onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail);
    }

    private final WebViewConfig mConfig;
    private final WVTraceEventManager mEventManager;
    private final UniWebViewClient mWebViewClient;
    /**
     * Never set as the chrome client itself; the WebChromeClient created in the constructor
     * forwards progress to it, and from there to its contracts.
     */
    private final UniWebChromeClient mChromeClient = new UniWebChromeClient();
    /**
     * Starts as an empty subclass so every handle call needs no null check; the setter ignores
     * null, so this field never becomes null.
     */
    private WebViewCallbackOfUniSDK mCallbackOfUniSDK = new WebViewCallbackOfUniSDK() {
    };
    /**
     * While null, intercept schemes are never applied, even when the config lists some.
     */
    private UniWebViewCallback mUniWebViewCallback;
    private RenderProcessGoneListener mRenderProcessGoneListener;
    /**
     * Created once in the constructor and added as a client contract, so it sees the same client
     * events as the other contracts.
     */
    private AbstractWebViewFallbackAgent mFallbackAgent;

    /**
     * config may be null: then no user agent is added, no custom script runs, cookies are flushed
     * after every page, and no intercept schemes or PDF checks apply.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public UniWebView(Context context, WebViewConfig config, WVTraceEventManager eventManager) {
        super(context);
        mConfig = config;
        mEventManager = eventManager;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (config != null && !TextUtils.isEmpty(config.getAdditionalUserAgent())) {
            // The extra text is appended with no separator, so any leading space must already be
            // part of the configured value.
            settings.setUserAgentString(settings.getUserAgentString() + config.getAdditionalUserAgent());
        }
        // Third-party cookies are accepted for this view only, through the process-wide
        // CookieManager.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        // Both overloads are overridden so URL decisions go through interceptUrl whichever form
        // the system calls.
        mWebViewClient = new UniWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return interceptUrl(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The host is asked twice, first with the request object and then inside
                // interceptUrl with the URL string; true from either keeps the WebView from
                // loading the URL.
                return mCallbackOfUniSDK.handleOnShouldOverrideUrlLoading(view, request)
                        || interceptUrl(view, request.getUrl().toString());
            }
        };
        mWebViewClient.addClientContract(new UniWebViewClient.UniWebViewClientContract() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new page resets the trace id and records its URL, so later trace events belong
                // to this page; tracing is skipped when no event manager was given.
                if (mEventManager != null) {
                    mEventManager.resetUniPageTransId();
                    mEventManager.setCurrentUrl(url);
                }
                mCallbackOfUniSDK.handleOnPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mConfig != null && !TextUtils.isEmpty(mConfig.getCustomJS())) {
                    // Runs after every finished page, including each in-page navigation the
                    // WebView reports as finished; the null callback discards the script's result.
                    view.evaluateJavascript(mConfig.getCustomJS(), null);
                }
                if (mConfig == null || mConfig.isFlushCookie()) {
                    // flush writes the cookies held in memory to storage, so a session survives a
                    // process end.
                    CookieManager.getInstance().flush();
                }
                mCallbackOfUniSDK.handleOnPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                mCallbackOfUniSDK.handleOnReceivedError(view, request, error);
            }

            @Override
            public void onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (mRenderProcessGoneListener != null) {
                    mRenderProcessGoneListener.onRenderProcessGone(view, detail);
                }
            }
        });
        // Offline copies first, then the fallback hosts when a load fails.
        mWebViewClient.addClientContract(new OfflineResourceClient(config != null && config.isForceUseOnline()));
        // The fallback configuration comes from the layered config singleton and is read once,
        // when this view is built.
        mFallbackAgent = FallbackAgentFactory.createErrorTriggeredAgent(context, this,
                WebViewLayeredConfigJsonManager.getInstance().getFallbackConfig(), eventManager,
                NgWebViewInitializer.getJfGameId(), NgWebViewInitializer.getPublishArea());
        mWebViewClient.addClientContract(mFallbackAgent);
        // Set only after all contracts are added, so the client is complete before the first load.
        setWebViewClient(mWebViewClient);
        mChromeClient.addClientContract(new UniWebChromeClient.UniWebChromeClientContract() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mCallbackOfUniSDK.handleOnProgressChanged(view, newProgress);
            }
        });
        // Only progress and custom views are overridden; every other chrome event keeps
        // WebChromeClient's default behaviour.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mChromeClient.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The host receives the full-screen view together with the callback that the
                // WebChromeClient contract expects to be told when the view is hidden.
                mCallbackOfUniSDK.handleOnShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                mCallbackOfUniSDK.handleOnHideCustomView();
            }
        });
    }

    private boolean interceptUrl(WebView view, String url) {
        NgWebviewLog.d(TAG, "shouldOverrideUrlLoading: " + url);
        if (mCallbackOfUniSDK.handleOnShouldOverrideUrlLoading(view, url)) {
            return true;
        }
        String schemes = mConfig == null ? null : mConfig.getIntercept_schemes();
        if (!TextUtils.isEmpty(schemes) && mUniWebViewCallback != null) {
            // Entries are not trimmed, so " tel:" with a space never matches; empty entries from
            // ",," are skipped because an empty prefix would match every URL.
            for (String scheme : schemes.split(",")) {
                if (!scheme.isEmpty() && url.startsWith(scheme)) {
                    try {
                        mUniWebViewCallback.callback(new JSONObject().put("func", "interceptUrl").put("params", url).toString(), "");
                    } catch (JSONException e) {
                        NgWebviewLog.e(TAG, "interceptUrl JSONException: " + e.getMessage());
                    }
                    // The URL counts as handled even when building the JSON failed, so it is never
                    // loaded.
                    return true;
                }
            }
        }
        Uri uri = Uri.parse(url);
        // Opaque URIs such as "tel:123" have no path, which becomes "" here so the suffix checks
        // below simply fail.
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (mConfig != null && mConfig.isHasPdfView() && path.toLowerCase().endsWith(".pdf")) {
            return mCallbackOfUniSDK.handleOnInterceptUrlOfPDF(url);
        }
        // Not gated by the config and case-sensitive; any prefix works, e.g. the path
        // "/api/csa/set_window_size" of a URL with a query matches.
        if (path.endsWith("csa/set_window_size")) {
            return mCallbackOfUniSDK.handleOnInterceptUrlOfSetWindowSize(url);
        }
        return false;
    }

    /**
     * Calls a page function with arguments given as script text, if the page defines it, e.g.
     * ("window.UniSDKNativeCallback", "'id', '{}', 0").
     */
    public void evaluateJavascript(String function, String args) {
        // args is pasted into the script verbatim, so strings must already be quoted and escaped;
        // the cast selects WebView's overload, since a bare null would match this one as well.
        evaluateJavascript("if (typeof(" + function + ") === 'function') { " + function + "(" + args + "); }", (android.webkit.ValueCallback<String>) null);
    }

    public void setWebViewCallbackOfUniSDK(WebViewCallbackOfUniSDK callback) {
        if (callback != null) {
            // A null callback keeps the one already set rather than clearing it.
            mCallbackOfUniSDK = callback;
        }
    }

    public void setUniWebViewCallback(UniWebViewCallback callback) {
        mUniWebViewCallback = callback;
    }

    public void setRenderProcessGoneListener(RenderProcessGoneListener listener) {
        mRenderProcessGoneListener = listener;
    }

    public WVTraceEventManager getEventManager() {
        return mEventManager;
    }

    public AbstractWebViewFallbackAgent getFallbackAgent() {
        return mFallbackAgent;
    }

    /** Shows the page again after a PDF covered it. */
    public void showWebview() {
        // Only changes visibility; the page and its state are untouched.
        setVisibility(View.VISIBLE);
    }

    public void onStop() {
        // WebView.onPause is the only pausing done here; the page and its JavaScript are kept.
        onPause();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the result; nothing is forwarded to the page.
        NgWebviewLog.d(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
    }

    public void onDestroy() {
        // The client is destroyed before loading stops and the view is destroyed; the view must
        // not be used after this call.
        mWebViewClient.destroy();
        stopLoading();
        destroy();
    }
}
