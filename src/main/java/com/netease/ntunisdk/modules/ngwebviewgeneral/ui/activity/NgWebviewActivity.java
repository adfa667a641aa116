/*
 * Shows one configured page in a full-screen activity and wires it to the SDK. onCreate reads the
 * WebViewConfig, builds the shared helpers with this activity as their WebViewHost, then creates
 * the UniWebView, exposes JsBridgeApi to the page as AndroidJSBridge, loads the URL and reports
 * NGWebViewOpenURL. Page calls enter through JsBridgeApi and go to SharedNativeCall or
 * SharedJSBridgeHandler, ending in BridgeActions or dispatchToSdk. Answers return through
 * onJsCallback as calls to window.UniSDKNativeCallback. Every close passes through closeWebview
 * and the shared close handler before the result is set and the activity finishes.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallbackOfUniSDK;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api.AbstractWebViewFallbackAgent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedCacheCleaner;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedCallbackHandler;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedCloseHandler;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedExtendFuncRouter;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedImageSaver;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedJSBridgeHandler;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedJSCallbackSender;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedNativeCall;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedVideoSaver;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.WebViewHost;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.KeyboardUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.PermissionUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.UIUtils;

import org.json.JSONObject;

/**
 * The full-screen form of a web page (a config whose isFloatView is false): the page of the
 * intent's "webviewParams" in its own activity, with the same JS bridge, routing to the SDK and
 * close flow as the float view. One page at a time; getInstance is the open one. Closing
 * reports resultCode 1099 to the opener's request 2099.
 */
public class NgWebviewActivity extends Activity implements WebViewHost {
    private static final String TAG = "NgWebviewActivity";
    private static final int RESULT_HAS_OPEN_CODE = 1099;

    /**
     * Set in onCreate, and a newer activity replaces it. onDestroy clears it only if it still
     * points here, so a late destroy of an older activity can't drop the newer one.
     */
    private static NgWebviewActivity sInstance;

    /** The soft keyboard of the page came up or went down. */
    public interface KeyboardListener {
        void up();

        void down();
    }

    private WebViewConfig mConfig;
    private UniWebView mUniWebView;
    /**
     * Data the page supplied for its close, through closeWebView or setCallbackData; it is read
     * when closeWebview runs.
     */
    private String mCallbackData;
    private KeyboardUtil mKeyboardUtil;
    private SharedCloseHandler mCloseHandler;
    private SharedJSCallbackSender mJsCallbackSender;
    private SharedExtendFuncRouter mExtendFuncRouter;
    private SharedJSBridgeHandler mJsBridgeHandler;
    private SharedCallbackHandler mCallbackHandler;
    private SharedNativeCall mNativeCall;
    private SharedCacheCleaner mCacheCleaner;

    public static NgWebviewActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a config or URL the activity ends before sInstance is set, so getInstance never
        // returns a half-built page. Every later member then stays null, which the null checks in
        // onLoadNewUrl, onBackPressed and the lifecycle methods allow for.
        mConfig = getIntent().getParcelableExtra("webviewParams");
        if (mConfig == null || TextUtils.isEmpty(mConfig.getUrl())) {
            NgWebviewLog.e(TAG, "no page to open");
            finish();
            return;
        }
        sInstance = this;
        // 0 keeps the default orientation; any other value goes to setRequestedOrientation
        // unchanged.
        if (mConfig.getOrientation() != 0) {
            setRequestedOrientation(mConfig.getOrientation());
        }
        setContentView(R.layout.ng_wv_main_act);
        mCloseHandler = new SharedCloseHandler(this);
        mJsCallbackSender = new SharedJSCallbackSender(this);
        mExtendFuncRouter = new SharedExtendFuncRouter(this);
        mCacheCleaner = new SharedCacheCleaner(this);
        // mNativeCall is assigned just below. This handler reads the field only when it is called,
        // so it works as long as no call arrives before that assignment.
        mCallbackHandler = new SharedCallbackHandler(this, new SharedCallbackHandler.NativeCallHandler() {
            public void onNativeCall(String msgId, String data) {
                mNativeCall.nativeCall(msgId, data);
            }
        });
        mNativeCall = new SharedNativeCall(this, new SharedNativeCall.Actions() {
            public void onClose() {
                closeWebview("js");
            }

            public void onHideLoading() {
            }
        }, new SharedNativeCall.Dispatcher() {
            public void dispatch(String json) {
                dispatchToSdk(json);
            }
        });
        mJsBridgeHandler = new SharedJSBridgeHandler(this, new BridgeActions(), new SharedJSBridgeHandler.Dispatcher() {
            public void dispatch(String json) {
                dispatchToSdk(json);
            }
        });

        // Trace events from the web view are reported through the callback handler.
        mUniWebView = new UniWebView(this, mConfig, new WVTraceEventManager() {
            @Override
            protected void report(String json) {
                mCallbackHandler.report(json);
            }
        });
        FrameLayout container = findViewById(R.id.webview_Container);
        // Index 0 puts the web view under any other children of the container, so those draw on
        // top of it.
        container.addView(mUniWebView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the @JavascriptInterface methods of JsBridgeApi become visible to page scripts
        // under this name.
        mUniWebView.addJavascriptInterface(new JsBridgeApi(), "AndroidJSBridge");
        mUniWebView.setUniWebViewCallback(new UniWebView.UniWebViewCallback() {
            @Override
            public void callback(String jsonRes, String jsMethod) {
                mCallbackHandler.handleWebViewCallback(jsonRes, jsMethod);
            }
        });
        mUniWebView.setWebViewCallbackOfUniSDK(new WebViewCallbackOfUniSDK() {
            @Override
            public boolean handleOnPageFinished(WebView view, String url) {
                // Runs for every finished page load. dispatchToSdk's own branches ignore this
                // methodId, so the message reaches the SDK only if the extend-func router takes
                // it.
                dispatchToSdk("{\"methodId\":\"NGWebViewLoadFinish\"}");
                return false;
            }
        });
        initNavigationBar();
        // The listener only logs keyboard changes; the returned helper is released in onDestroy.
        mKeyboardUtil = KeyboardUtil.assistActivity(this, mUniWebView, new KeyboardListener() {
            public void up() {
                NgWebviewLog.d(TAG, "keyboard up");
            }

            public void down() {
                NgWebviewLog.d(TAG, "keyboard down");
            }
        });
        mUniWebView.loadUrl(mConfig.getUrl());
        try {
            // JSONObject.put can throw; the failure is logged and the page stays loaded.
            dispatchToSdk(new JSONObject().put("methodId", "NGWebViewOpenURL").put("inputURL", mConfig.getUrl())
                    .put("webviewCtx", mConfig.getWebviewCtx()).toString());
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "open report: " + e.getMessage());
        }
    }

    private void initNavigationBar() {
        View topBar = findViewById(R.id.top_navigation_bar);
        // The buttons get their listeners even when the bar is hidden.
        topBar.setVisibility(mConfig.isNavigationBarVisible() ? View.VISIBLE : View.GONE);
        // Ids are looked up by resource name at run time.
        findViewById(ResIdReader.getId(this, "t_close")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeWebview("button");
            }
        });
        findViewById(ResIdReader.getId(this, "t_back")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no history this button does nothing, unlike the hardware back key, which
                // may close the page.
                if (mUniWebView.canGoBack()) {
                    mUniWebView.goBack();
                }
            }
        });
        findViewById(ResIdReader.getId(this, "t_refresh")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mUniWebView.reload();
            }
        });
    }

    /**
     * Receives the page requests that SharedJSBridgeHandler has decoded; every answer goes back
     * through onJsCallback with the page's callback id.
     */
    private class BridgeActions implements SharedJSBridgeHandler.Actions {
        public void onCloseWebView(String data) {
            // A null payload keeps any data set earlier through setCallbackData.
            if (data != null) {
                mCallbackData = data;
            }
            closeWebview("js");
        }

        public void onJsCallback(String callbackId, String result) {
            NgWebviewActivity.this.onJsCallback(callbackId, result);
        }

        public void onSaveWebImage(String callbackId, String url) {
            // Write permission is checked again at each request and passed along.
            new SharedImageSaver().saveWebImg(NgWebviewActivity.this, url, callbackId, PermissionUtil.hasWritePermission(NgWebviewActivity.this),
                    new SharedImageSaver.OnSaveResult() {
                        public void onJsCallback(String identifier, String respData) {
                            NgWebviewActivity.this.onJsCallback(identifier, respData);
                        }
                    });
        }

        public void onSaveWebVideo(String callbackId, String url) {
            new SharedVideoSaver().saveWebVideo(NgWebviewActivity.this, url, callbackId, PermissionUtil.hasWritePermission(NgWebviewActivity.this),
                    new SharedVideoSaver.OnSaveResult() {
                        public void onJsCallback(String identifier, String respData) {
                            NgWebviewActivity.this.onJsCallback(identifier, respData);
                        }
                    });
        }

        public void onNativeCall(String action, String data) {
            mNativeCall.nativeCall(action, data);
        }

        public void onNativeHttpRequest(JSONObject reqData, String callbackId) {
            // The web view's fallback agent runs the HTTP call, and its response JSON is handed
            // back under the same identifier.
            mUniWebView.getFallbackAgent().handleNativeHttpRequest(reqData, callbackId,
                    new AbstractWebViewFallbackAgent.NativeHttpRequestCallback() {
                        public void onResult(String identifier, String responseJson) {
                            NgWebviewActivity.this.onJsCallback(identifier, responseJson);
                        }
                    });
        }

        public void onSetFloatingCloseImage(JSONObject reqData) {
            // Only logs, since this activity has no floating close button to restyle.
            NgWebviewLog.d(TAG, "setFloatingCloseImage: a float view's button only");
        }
    }

    public class JsBridgeApi {
        @JavascriptInterface
        public void nativeCall(String appId, String paramJsonArray) {
            mNativeCall.nativeCall(appId, paramJsonArray);
        }

        @JavascriptInterface
        public void postMsgToNative(String json) {
            mJsBridgeHandler.handle(json);
        }
    }

    /** Closes the page: the SDK hears NGWebViewClose and the rest of the close flow, then the activity ends. */
    public void closeWebview(String source) {
        // mCallbackData is read now, so data set after this call is not sent. The result and
        // finish wait until the close handler calls back.
        mCloseHandler.closeWebview(source, null, mCallbackData, new SharedCloseHandler.OnCloseComplete() {
            public void onCloseComplete(String closeSource) {
                setResult(RESULT_HAS_OPEN_CODE, new Intent().putExtra("closeWebviewSuccess", true));
                finish();
            }
        });
    }

    public void setCallbackData(String callbackData) {
        mCallbackData = callbackData;
    }

    public void onExecuteJsText(String jsText) {
        mJsCallbackSender.onExecuteJsText(jsText);
    }

    public void onLoadNewUrl(String url) {
        // Ignored when onCreate bailed or the URL is empty. The config is updated too, so
        // getConfig reports the current page.
        if (mUniWebView != null && !TextUtils.isEmpty(url)) {
            mConfig.setUrl(url);
            mUniWebView.loadUrl(url);
        }
    }

    /**
     * Moves and sizes the page: location "x,y" and size "width,height" in pixels; "0,0" or an
     * empty size fills the screen.
     */
    public void updateSizeAndLocation(String location, String size) {
        // Replaces the content view's layout params on every call, so no earlier size is kept.
        View root = findViewById(R.id.content_view);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            // Any parse failure lands in the catch: size "600" has no second value and throws,
            // leaving full screen. If the size parses but the location does not, lp already holds
            // the new size, and the page keeps that size with zero margins.
            String[] wh = size.split(",");
            String[] xy = location.split(",");
            int w = Integer.parseInt(wh[0].trim());
            int h = Integer.parseInt(wh[1].trim());
            // Both values must be positive. Size "600,400" with location "100,50" gives a 600 by
            // 400 page, 100 pixels from the left and 50 from the top, while "0,0" keeps full
            // screen.
            if (w > 0 && h > 0) {
                lp = new FrameLayout.LayoutParams(w, h);
                lp.leftMargin = Integer.parseInt(xy[0].trim());
                lp.topMargin = Integer.parseInt(xy[1].trim());
            }
        } catch (Exception e) {
            NgWebviewLog.d(TAG, "updateSizeAndLocation: full screen for " + location + " / " + size);
        }
        root.setLayoutParams(lp);
    }

    public void onJsCallback(final String identifier, final String respJSONString) {
        // The time is taken on the calling thread, before the post to the UI thread, and passed to
        // the page as the third argument.
        final long time = System.currentTimeMillis();
        runOnUiThreadSafe(new Runnable() {
            public void run() {
                // An empty identifier or response is dropped without telling the page.
                if (mUniWebView != null && !TextUtils.isEmpty(identifier) && !TextUtils.isEmpty(respJSONString)) {
                    // JSONObject.quote turns both values into quoted JavaScript string literals,
                    // escaping quotes and backslashes inside the response.
                    mUniWebView.evaluateJavascript("window.UniSDKNativeCallback",
                            JSONObject.quote(identifier) + ", " + JSONObject.quote(respJSONString) + ", " + time);
                }
            }
        });
    }

    public void onJsCallback2(String identifier, String respJSONString) {
        onJsCallback(identifier, respJSONString);
    }

    /** Sends a message of the page to the SDK, as the float view does. */
    @Override
    public void dispatchToSdk(String json) {
        // The router gets the first chance; true means it handled the message and nothing below
        // runs.
        if (mExtendFuncRouter.route(json)) {
            return;
        }
        try {
            JSONObject jObj = new JSONObject(json);
            String methodId = jObj.optString("methodId");
            if ("NGWebviewClearCache".equals(methodId)) {
                mCacheCleaner.onClearCache();
            } else if ("execute_extend_func".equals(methodId)) {
                JSONObject reqData = jObj.optJSONObject("reqData");
                // Requests without reqData, or without a methodId inside it, are dropped.
                if (reqData == null || TextUtils.isEmpty(reqData.optString("methodId"))) {
                    return;
                }
                // Only reqData is forwarded, so the page's identifier is copied into it as
                // callback_id.
                reqData.put("callback_id", jObj.optString("identifier"));
                String source = reqData.optString("source");
                String module = reqData.optString("module");
                // && binds tighter than ||, so the request goes to ModulesManager when both source
                // and module are set, or when there is no SdkBase. For example, source "a" with an
                // empty module and an SdkBase present goes to ntExtendFunc.
                if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(module) || getSdkBase() == null) {
                    ModulesManager.getInst().extendFunc(source, module, reqData.toString());
                } else {
                    getSdkBase().ntExtendFunc(reqData.toString());
                }
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "dispatchToSdk: " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Page history comes first. With no history and no back-key support, the press is consumed
        // and the activity stays, since super.onBackPressed is never called.
        if (mUniWebView != null && mUniWebView.canGoBack()) {
            mUniWebView.goBack();
        } else if (mConfig != null && mConfig.isSupportBackKey()) {
            closeWebview("button");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mUniWebView != null) {
            mUniWebView.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mUniWebView != null) {
            mUniWebView.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if no newer activity has replaced it.
        if (sInstance == this) {
            sInstance = null;
        }
        // The keyboard helper is released before the web view is destroyed.
        if (mKeyboardUtil != null) {
            mKeyboardUtil.release();
        }
        if (mUniWebView != null) {
            mUniWebView.onDestroy();
        }
    }

    /**
     * These constant answers tell the shared helpers that this host is full screen and has no
     * float view.
     */
    @Override
    public boolean isFloatViewMode() {
        return false;
    }

    @Override
    public boolean isFloatViewVisible() {
        return false;
    }

    @Override
    public UniWebView getWebView() {
        return mUniWebView;
    }

    @Override
    public WebViewConfig getConfig() {
        return mConfig;
    }

    @Override
    public WebViewCallback getIndependentCallback() {
        return null;
    }

    @Override
    public SdkBase getSdkBase() {
        // Null when SdkMgr's instance is not an SdkBase; dispatchToSdk then falls back to
        // ModulesManager.
        return SdkMgr.getInst() instanceof SdkBase ? (SdkBase) SdkMgr.getInst() : null;
    }

    @Override
    public ModulesManager getModulesManager() {
        return ModulesManager.getInst();
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public void runOnUiThreadSafe(Runnable action) {
        UIUtils.runOnUiThreadSafely(this, action);
    }
}
