/*
 * Holds one shared state through which a host Activity opens, drives and closes a web page, either
 * as a floating view or as a separate activity. A JSON string or a WebViewConfig becomes the
 * shared config. openWebView then adds cutout data, the full-screen choice and a composed user
 * agent to it, and launches on the UI thread. Later calls (close, show/hide, run script, resize,
 * load URL, callback to page) read that same config and take one of three routes: the
 * floating-view proxy singleton, a JSON message over the IPC manager, or the in-process activity
 * singleton. Host lifecycle and result events are passed on to the proxy and the modules manager.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.ntunisdk.base.utils.clientlog.ClientLog;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.aidl.IPCWebViewManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity.NgWebviewActivity;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity.NgWebviewActivityEx;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;
import com.netease.ntunisdk.util.cutout.CutoutUtil;
import com.netease.ntunisdk.util.cutout.SingleScreenFoldingUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every routing method reads mWebViewConfig and mContext, so an open call, or a setWebViewConfig
 * plus a call that stores an Activity context, must come before close, control, executeJSText,
 * updateWebView, loadNewUrl or callbackToWeb.
 */
public class NgWebView {

    /**
     * Volatile, so that getInst's double-checked locking publishes a fully built instance to other
     * threads.
     */
    private static volatile NgWebView ngwebview = null;

    /**
     * Last non-null context handed to any method that takes one. executeJSText and callbackToWeb
     * take no context, so they work only after an earlier call has stored an Activity here.
     */
    private Context mContext;
    /**
     * Config shared by every routing method. It is the same object the caller passed or that was
     * parsed here, and openWebView changes it in place.
     */
    private WebViewConfig mWebViewConfig;
    //通过 setWebViewCallback(WebViewCallback webviewCallback) 设置，用于 openWebView 单独调用的流程
    private WebViewCallback mWebViewCallbackOfIndependent;
    /**
     * Created only when a non-single-process activity is launched. Once non-null, and while the
     * config is not single-process, later calls go over IPC instead of to the activity singleton.
     */
    private IPCWebViewManager mIPCManager;

    /**
     * Guard against stacking a second activity-mode page. openWebView sets it, and only
     * onActivityResult clears it, when the close result reports success.
     */
    private boolean isActivityHasOpen = false;
    private boolean isDebug = false;
    private static final String TAG = "UniSDK NgWebView";
    /**
     * Sent to the page inside the composed user agent as the ngwebview version.
     */
    public static final String SDK_VERSION = "7.11";
    private final String source = "NgWebView";
    private final String moduleName = "ngWebViewGeneral";

    /**
     * Package-name suffix that makes openWebView skip starting the client-log transaction.
     */
    private static final String TEST_PACKAGE_SUFFIX = ".test";

    // request code для открытия activity
    private static final int REQUEST_HAS_OPEN_CODE = 2099;
    // result code после закрытия activity
    private static final int RESULT_HAS_OPEN_CODE = 1099;

    /**
     * Public, so instances other than the one from getInst can exist, each with its own config,
     * context and guard.
     */
    public NgWebView() {

    }

    public static NgWebView getInst() {
        // First check without the lock keeps the common path lock-free. The second check inside
        // the lock stops two racing threads from each creating an instance.
        if (null == ngwebview) {
            synchronized (NgWebView.class) {
                if (null == ngwebview) {
                    ngwebview = new NgWebView();
                }
            }
        }
        return ngwebview;
    }

    public void setDebugMode(boolean debugMode) {
        // Besides the local flag, the mode is pushed into the log helper, which controls the debug
        // output for the whole module.
        NgWebviewLog.i(TAG, "debugMode:" + debugMode);
        isDebug = debugMode;
        NgWebviewLog.setIsDebug(debugMode);
    }

    /**
     * @param configJson configJson
     */

    public void setWebViewConfig(String configJson) {
        // A null string is ignored, so the previously stored config stays in effect.
        if (configJson == null) {
            NgWebviewLog.e(TAG, "setWebViewConfig configJson is null ");
            return;
        }

        NgWebviewLog.d(TAG, "configJson: " + configJson);
        try {
            // The old config is replaced before parsing. Malformed JSON therefore leaves a blank
            // WebViewConfig stored and is rethrown as an unchecked exception.
            mWebViewConfig = new WebViewConfig();
            JSONObject webConfig = new JSONObject(configJson);
            mWebViewConfig.setAdditionalUserAgent(webConfig.optString("additionalUserAgent"));
            mWebViewConfig.setCustomJS(webConfig.optString("customJS"));
            mWebViewConfig.setInterceptSchemes(webConfig.optString("interceptSchemes"));
            mWebViewConfig.setH5Padding(webConfig.optString("h5Padding"));
            mWebViewConfig.setAnimationPath(webConfig.optString("animationPath"));
            mWebViewConfig.setLoadingBackgroundPath(webConfig.optString("loadingBackgroundPath"));
            mWebViewConfig.setFloating(webConfig.optString("floating"));
            mWebViewConfig.setWebviewCtx(webConfig.optString("webviewCtx"));
            mWebViewConfig.setScriptVersion(webConfig.optString("scriptVersion"));
            mWebViewConfig.setShowGifLoading(webConfig.optBoolean("isShowGifLoading"));
            // optDouble yields NaN for a missing or non-numeric key, so loadingScale becomes
            // Float.NaN when absent.
            mWebViewConfig.setLoadingScale((float) webConfig.optDouble("loadingScale"));
            // Missing integer keys read as 0. A width or height of 0 later makes openWebView
            // choose full screen.
            mWebViewConfig.setX(webConfig.optInt("x"));
            mWebViewConfig.setY(webConfig.optInt("y"));
            mWebViewConfig.setWidth(webConfig.optInt("width"));
            mWebViewConfig.setHeight(webConfig.optInt("height"));
            mWebViewConfig.setFullScreen(webConfig.optBoolean("isFullScreen"));
            mWebViewConfig.setNavigationBarVisible(webConfig.optBoolean("navigationBarVisible"));
            mWebViewConfig.setEnableRtl(webConfig.optBoolean("enableRTL"));
            mWebViewConfig.setCallBackWhenClickWebview(webConfig.optBoolean("isCallBackWhenClickWebview"));
            mWebViewConfig.setOrientation(webConfig.optInt("orientation"));
            mWebViewConfig.setAdaptiveNotch(webConfig.optBoolean("isAdaptiveNotch"));
            mWebViewConfig.setAdsorbable(webConfig.optBoolean("isAdsorbable"));
            mWebViewConfig.setShowFullScreenBtn(webConfig.optBoolean("isShowFullScreenBtn"));
            mWebViewConfig.setDraggable(webConfig.optBoolean("isDraggable"));
            mWebViewConfig.setCloseButtonVisible(webConfig.optBoolean("closeButtonVisible"));
            mWebViewConfig.setCloseBtnOriginX(webConfig.optInt("closeBtnOriginX"));
            mWebViewConfig.setCloseBtnOriginY(webConfig.optInt("closeBtnOriginY"));
            mWebViewConfig.setCloseBtnOriginWidth(webConfig.optInt("closeBtnOriginWidth"));
            mWebViewConfig.setCloseBtnOriginHeight(webConfig.optInt("closeBtnOriginHeight"));
            mWebViewConfig.setCloseBtnNormalImg(webConfig.optString("closeBtnNormalImg"));
            mWebViewConfig.setCloseBtnHoverImg(webConfig.optString("closeBtnHoverImg"));
            mWebViewConfig.setCloseBtnPushedImg(webConfig.optString("closeBtnPushedImg"));
            mWebViewConfig.setBackgroundColor(webConfig.optString("backgroundColor"));
            mWebViewConfig.setNavigationBarLayoutOption(webConfig.optInt("navigationBarLayoutOption"));
            // Only this flag defaults to true when absent, so a config without "isFloatView" opens
            // as a floating view.
            mWebViewConfig.setFloatView(webConfig.optBoolean("isFloatView", true));
            mWebViewConfig.setCloseHorAndVerAdaptable(webConfig.optBoolean("isCloseHorAndVerAdaptable"));
            mWebViewConfig.setShowCamera(webConfig.optBoolean("isShowCamera"));
            // Only the exact string "1", or a missing key, enables cookie flushing. For example,
            // the JSON boolean true reads as "true" and gives false.
            mWebViewConfig.setFlushCookie("1".equals(webConfig.optString("isFlushCookie", "1")));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 功能：设置webview独立窗口的参数
     * <p>
     * 也可不用 WebViewConfig 类，直接通过 setWebViewConfig(String configJson) 配置
     *
     * @param config config
     */

    public void setWebViewConfig(WebViewConfig config) {
        // A null config is ignored. Otherwise the caller's object itself is stored, so later
        // changes by openWebView, such as the independent flag, the URL and the user agent, show
        // up in it.
        if (config == null) {
            NgWebviewLog.e(TAG, "setWebViewConfig WebViewConfig is null ");
            return;
        }
        NgWebviewLog.i(TAG, "setWebViewConfig");
        mWebViewConfig = config;
    }

    public WebViewCallback getWebViewCallback() {
        // Returns the stored callback unchanged. A null result is only logged, not replaced.
        WebViewCallback webViewCallback = mWebViewCallbackOfIndependent;
        if (mWebViewCallbackOfIndependent == null) {
            NgWebviewLog.e(TAG, "getWebViewCallback mWebViewCallbackOfIndependent is null ");
            webViewCallback = null;
        }
        return webViewCallback;
    }

    public void setWebViewCallback(WebViewCallback webViewCallback) {
        // Null is rejected, so a callback once set cannot be cleared. openWebView hands the
        // current value to the floating proxy when it builds it, so set the callback before
        // opening.
        if (webViewCallback == null) {
            NgWebviewLog.e(TAG, "setWebViewCallback webViewCallback is null ");
            return;
        }
        mWebViewCallbackOfIndependent = webViewCallback;
    }

    /**
     * Converts a bracketed, comma-separated list of pixel values to dip, rounding half up. For
     * example, "{30,60}" at density 3.0 gives 30/3+0.5=10.5 → 10 and 60/3+0.5=20.5 → 20, so
     * "{10,20}". The first and last characters are dropped whatever they are. A value shorter than
     * two characters makes substring throw, and "{}" leaves one empty entry that makes parseFloat
     * throw.
     */
    public static String paddingPx2dip(Context context, String padding) {
        float density = context.getResources().getDisplayMetrics().density;

        String s = padding.substring(1, padding.length() - 1);
        String[] split = s.split(",");
        String res = "{";
        for (int i = 0; i < split.length; i++) {
            if (i == split.length - 1) {
                res += (int) (Float.parseFloat(split[i]) / density + 0.5f) + "}";
            } else {
                res += (int) (Float.parseFloat(split[i]) / density + 0.5f) + ",";
            }
        }
        NgWebviewLog.d(TAG, "paddingPx2dip res: " + res);
        return res;
    }

    // 刘海手机是否需要额外处理刘海
    private boolean handleSpecialModel() {
        // Decides whether the h5 padding goes into the user agent. One device model always counts
        // as notched. Every other model asks CutoutUtil, which needs mContext to already be an
        // Activity, as openWebView has checked before it gets here.
        NgWebviewLog.d(TAG, "Build.MODEL: " + Build.MODEL);
        if ("MRR-W29".equals(Build.MODEL)) {
            return true;
        }
        return CutoutUtil.hasCutout((Activity) mContext);
    }

    /**
     * 主动请求SDK查询当前网络类型
     *
     * @return String
     */
    public static String getNetworkType() {
        // Asks the modules manager for the network type by sending a JSON request through
        // extendFunc and returns its reply unchanged. The put cannot fail for this literal key, so
        // the request is never empty in practice.
        JSONObject data = new JSONObject();
        try {
            data.put("methodId", "ntGetNetworktype");
        } catch (JSONException e) {
            NgWebviewLog.e(TAG, "getNetworkType JSONException: " + e.getMessage());
        }
        return ModulesManager.getInst().extendFunc("ngWebViewGeneral", "deviceInfo", data.toString());
    }

    /**
     * Builds a fresh WebViewConfig from the JSON and delegates to the config overload, so it
     * replaces any config stored earlier. Unlike setWebViewConfig(String), it does not read
     * "isFlushCookie". Malformed JSON is only logged and leaves every field at its default, with
     * the floating view still the default mode.
     */
    public void openWebView(Context context, String urlString, String configJSon) {
        WebViewConfig webviewParams = new WebViewConfig();
        NgWebviewLog.i(TAG, "openWebview url:" + urlString);
        // A null context keeps the stored one, so repeat opens may pass null after a first call
        // with an Activity.
        if (context != null) {
            mContext = context;
        }
        if (mContext == null || !(mContext instanceof Activity)) {
            NgWebviewLog.e(TAG, "openWebView context no instanceof Activity or is null");
            return;
        }
        // A missing callback does not stop the open. The page still opens, but the floating proxy
        // gets no callback.
        if (mWebViewCallbackOfIndependent == null) {
            NgWebviewLog.e(TAG, "webview_callback open is null");
        }

        if (TextUtils.isEmpty(configJSon)) {
            NgWebviewLog.d(TAG, "openWebView() configJSon is null");
        } else {
            NgWebviewLog.d(TAG, "configJSon: " + configJSon);
            try {
                // Only the JSONObject constructor can throw here. The opt getters return defaults
                // instead ("" for strings, false, 0, NaN), so a bad value type never aborts
                // parsing.
                JSONObject webConfig = new JSONObject(configJSon);
                webviewParams.setAdditionalUserAgent(webConfig.optString("additionalUserAgent"));
                webviewParams.setCustomJS(webConfig.optString("customJS"));
                webviewParams.setInterceptSchemes(webConfig.optString("interceptSchemes"));
                webviewParams.setH5Padding(webConfig.optString("h5Padding"));
                webviewParams.setAnimationPath(webConfig.optString("animationPath"));
                webviewParams.setLoadingBackgroundPath(webConfig.optString("loadingBackgroundPath"));
                webviewParams.setFloating(webConfig.optString("floating"));
                webviewParams.setWebviewCtx(webConfig.optString("webviewCtx"));
                webviewParams.setScriptVersion(webConfig.optString("scriptVersion"));
                webviewParams.setShowGifLoading(webConfig.optBoolean("isShowGifLoading"));
                webviewParams.setLoadingScale((float) webConfig.optDouble("loadingScale"));
                webviewParams.setX(webConfig.optInt("x"));
                webviewParams.setY(webConfig.optInt("y"));
                webviewParams.setWidth(webConfig.optInt("width"));
                webviewParams.setHeight(webConfig.optInt("height"));
                webviewParams.setFullScreen(webConfig.optBoolean("isFullScreen"));
                webviewParams.setNavigationBarVisible(webConfig.optBoolean("navigationBarVisible"));
                webviewParams.setEnableRtl(webConfig.optBoolean("enableRTL"));
                webviewParams.setCallBackWhenClickWebview(webConfig.optBoolean("isCallBackWhenClickWebview"));
                webviewParams.setOrientation(webConfig.optInt("orientation"));
                webviewParams.setAdaptiveNotch(webConfig.optBoolean("isAdaptiveNotch"));
                webviewParams.setAdsorbable(webConfig.optBoolean("isAdsorbable"));
                webviewParams.setShowFullScreenBtn(webConfig.optBoolean("isShowFullScreenBtn"));
                webviewParams.setDraggable(webConfig.optBoolean("isDraggable"));
                webviewParams.setCloseButtonVisible(webConfig.optBoolean("closeButtonVisible"));
                webviewParams.setCloseBtnOriginX(webConfig.optInt("closeBtnOriginX"));
                webviewParams.setCloseBtnOriginY(webConfig.optInt("closeBtnOriginY"));
                webviewParams.setCloseBtnOriginWidth(webConfig.optInt("closeBtnOriginWidth"));
                webviewParams.setCloseBtnOriginHeight(webConfig.optInt("closeBtnOriginHeight"));
                webviewParams.setCloseBtnNormalImg(webConfig.optString("closeBtnNormalImg"));
                webviewParams.setCloseBtnHoverImg(webConfig.optString("closeBtnHoverImg"));
                webviewParams.setCloseBtnPushedImg(webConfig.optString("closeBtnPushedImg"));
                webviewParams.setBackgroundColor(webConfig.optString("backgroundColor"));
                webviewParams.setNavigationBarLayoutOption(webConfig.optInt("navigationBarLayoutOption"));
                webviewParams.setFloatView(webConfig.optBoolean("isFloatView", true));
                webviewParams.setCloseHorAndVerAdaptable(webConfig.optBoolean("isCloseHorAndVerAdaptable"));
                webviewParams.setShowCamera(webConfig.optBoolean("isShowCamera"));
            } catch (JSONException e) {
                NgWebviewLog.e(TAG, "openWebView JSONException: " + e.getMessage());
            }
        }
        openWebView(mContext, urlString, webviewParams);
    }

    public void openWebView(Context context, String urlString, WebViewConfig webviewParams) {
        // Global flag the log helper keeps, marking that this independent-open flow is active.
        NgWebviewLog.isIndependentWebview = true;//此变量用于全局判断是否走openwebview或openurl的流程

        // A null config keeps the previously stored one. Otherwise the given object is marked
        // independent, with camera deletion off, before anything else reads it.
        if (webviewParams != null) {
            NgWebviewLog.d(TAG, "openWebView config: " + webviewParams.toString());
            mWebViewConfig = webviewParams;
            mWebViewConfig.setIndependentWebview(true);
            mWebViewConfig.setDeleteCamera(false);
        }

        if (context != null) {
            mContext = context;
        }

        // This check comes after the config is stored, so an invalid context still leaves the new
        // config in place for the other methods.
        if (mContext == null || !(mContext instanceof Activity)) {
            NgWebviewLog.e(TAG, "openWebView context no instanceof Activity or is null");
            return;
        }

        // Checks the argument, not the stored context, so a null argument still tries to start the
        // client-log transaction. Any failure there is swallowed, so logging problems never block
        // the open.
        if (!isAndroidTestContext(context)) {
            try {
                ClientLog.getInst().startUniTransaction(context);
            } catch (Throwable e) {
                NgWebviewLog.d(TAG, "startUniTransaction Exception: " + e.getMessage());
            }
        }
        // The proxy captures the current independent callback at this point. A callback set after
        // this call does not reach this floating view.
        final NgWebviewProxy2 ngWebviewProxy2 = new NgWebviewProxy2(mContext, mWebViewCallbackOfIndependent);

        // A draggable page is always shown as a floating view, whatever "isFloatView" said.
        if (mWebViewConfig.isDraggable()) {
            mWebViewConfig.setFloatView(true);
        }

        // The finish listener is empty, so the cutout queries below run right after initUtil
        // returns rather than waiting for its result.
        CutoutUtil.initUtil((Activity) mContext, new SingleScreenFoldingUtil.OnInitFinishLister() {
            @Override
            public void onFinish(boolean initSuccess) {
            }
        });
        mWebViewConfig.setHasCutout(CutoutUtil.hasCutout((Activity) mContext));
        // [0] 为宽, [1] 为高
        mWebViewConfig.setCutoutHeight(CutoutUtil.getCutoutWidthHeight((Activity) mContext)[1]);
        mWebViewConfig.setCutoutWidth(CutoutUtil.getCutoutWidthHeight((Activity) mContext)[0]);

        //activity ngwebview
        if (!mWebViewConfig.isFloatView()) {
            // Only activity mode is limited to one page at a time. Floating views skip this guard.
            if (isActivityHasOpen) {
                NgWebviewLog.i(TAG, "activity ngwebview is already open, please close it first and then open it");
                return;
            }
            // The guard is set only for a non-empty URL, so an open that fails on an empty URL
            // just below does not block later opens.
            isActivityHasOpen = !TextUtils.isEmpty(urlString);
        }

        if (TextUtils.isEmpty(urlString)) {
            NgWebviewLog.e(TAG, "URLString is empty");
            return;
        }

        mWebViewConfig.setUrl(urlString);
        // Both sizes must be positive for a windowed page. For example, width 800 with height 0
        // still opens full screen.
        if (mWebViewConfig.getWidth() > 0 && mWebViewConfig.getHeight() > 0) {
            mWebViewConfig.setFullScreen(false);
        } else {
            mWebViewConfig.setFullScreen(true);
        }
        mWebViewConfig.setSupportBackKey(true);
        // The URL is matched by substring against a fixed set of hosts. Any match marks the config
        // as a survey page.
        if (urlString.contains("site-a.example") || urlString.contains("site-b.example") || urlString.contains("site-c.example") || urlString.contains("site-d.example") || urlString.contains("site-e.example") || urlString.contains("site-f.example") || urlString.contains("site-g.example") || urlString.contains("site-h.example")) {
            mWebViewConfig.setSurvey(true);
        }
        String userAgent = mWebViewConfig.getAdditionalUserAgent();

        // The prefix is added only when the "Unisdk/2.1" marker is missing, so reopening with the
        // same config, whose user agent already holds it, does not add the prefix twice. The
        // caller's extra text is kept after the prefix.
        if (userAgent == null || !(userAgent.contains("Unisdk/2.1"))) {
            //新增版本号 和 包名,透给h5
            userAgent = " Unisdk/2.1 NetType/" + getNetworkType() + " os/android" + Build.VERSION.SDK_INT + " ngwebview" + "/" + SDK_VERSION + " package_name/" + this.mContext.getPackageName() + " " + userAgent;
        }
        // Padding is sent to the page only for a full-screen page with h5Padding set on a notched
        // device, and it is converted from pixels to dip first.
        if (!TextUtils.isEmpty(mWebViewConfig.getH5Padding()) && mWebViewConfig.isFullScreen() && handleSpecialModel()) {
            if (userAgent.contains("uni_padding")) {
                // Each space-separated token that contains "uni_padding" is replaced everywhere it
                // occurs, so an old padding value is swapped for the new one instead of being
                // duplicated.
                String[] strings = userAgent.split(" ");
                for (String str : strings) {
                    if (str.contains("uni_padding")) {
                        userAgent = userAgent.replace(str, "uni_padding/" + paddingPx2dip(mContext, mWebViewConfig.getH5Padding()));
                    }
                }
            } else {
                userAgent = userAgent + " uni_padding/" + paddingPx2dip(mContext, mWebViewConfig.getH5Padding());
            }
        }
        mWebViewConfig.setAdditionalUserAgent(userAgent);
        NgWebviewLog.d(TAG, "Preparing to start ngwebview ———— webviewParams: " + mWebViewConfig.toString());

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opening runs on the UI thread because it creates views or starts an activity.
                // The float flag is read here, after the draggable override above.
                if (mWebViewConfig.isFloatView()) {
                    ngWebviewProxy2.openWebView(mWebViewConfig);
                } else {
                    Intent mIntent;
                    // When the config is not single-process, the Ex activity is launched and an
                    // IPC manager is bound first, so later calls can message that activity.
                    // Otherwise the in-process activity is used. The log text here is the reverse
                    // of the branch taken.
                    if (!mWebViewConfig.isSingleProcess()) {
                        NgWebviewLog.d(TAG, "isSingleProcess mode");
                        mIntent = new Intent(mContext, NgWebviewActivityEx.class);
                        // 外部进程管理窗口的IPC,主进程打开
                        mIPCManager = new IPCWebViewManager();
                        mIPCManager.bindService(mContext);
                    } else {
                        NgWebviewLog.d(TAG, "default mode");
                        mIntent = new Intent(mContext, NgWebviewActivity.class);
                    }
                    // The finished config, with URL, user agent and cutout data, travels in the
                    // intent under "webviewParams". The request code is the one onActivityResult
                    // checks to clear the open guard.
                    mIntent.putExtra("webviewParams", mWebViewConfig);
                    ((Activity) mContext).startActivityForResult(mIntent, REQUEST_HAS_OPEN_CODE);
                }
            }
        });
    }

    private boolean isAndroidTestContext(Context context) {
        // True only for a non-null context whose package name ends in ".test". For example, a
        // package name that is the normal one plus ".test" qualifies.
        return context != null
                && context.getPackageName() != null
                && context.getPackageName().endsWith(TEST_PACKAGE_SUFFIX);
    }

    /**
     * 以 GM bridge 模式打开页面，未设置导航栏可见性时默认显示导航栏
     *
     * @param context context
     * @param url     url
     * @param config  config
     */
    public void openGMPage(Context context,
                           String url,
                           WebViewConfig config) {
        // Unlike openWebView, this requires both a config and an Activity argument, and does not
        // fall back to the stored context.
        if (config == null) {
            NgWebviewLog.e(TAG, "openGMPage() config is null...");
            return;
        }
        if (context == null || !(context instanceof Activity)) {
            NgWebviewLog.e(TAG, "openGMPage context no instanceof Activity or is null");
            return;
        }
        // These flags are set on the caller's object, which openWebView then stores. The
        // navigation bar is switched on only if the caller never set its visibility, so an
        // explicit false is kept.
        config.setGmbridge(true);
        if (!config.isHasSetNavigationBarVisible()) {
            config.setNavigationBarVisible(true);
        }
        openWebView(context, url, config);
    }

    /**
     * Takes the same route the page was opened with, based on the stored config. The stored config
     * must exist, so call an open first.
     */
    public void closeWebView(Context mContext) {
        NgWebviewLog.i(TAG, "closeWebView");
        if (mWebViewConfig.isFloatView()) {
            NgWebviewLog.d(TAG, "NGWebViewClose sameProcess,but it is floatView");
            NgWebviewProxy2 ngWebviewProxy2 = NgWebviewProxy2.getInstance();
            if (ngWebviewProxy2 == null) {
                NgWebviewLog.e(TAG, "ngWebviewProxy2 is null");
                return;
            }
            // A floating view that is not on screen is left alone, and the request just returns.
            if (ngWebviewProxy2.isNoDisplayedScreen()) {
                NgWebviewLog.e(TAG, "floatView no displayed on screen");
                return;
            }
            ngWebviewProxy2.closeWebview("standaloneSDK");
        } else if (mIPCManager != null && !mWebViewConfig.isSingleProcess()) {
            NgWebviewLog.d(TAG, "NGWebViewClose otherProcess,but it is activity");
            JSONObject jsonObject = new JSONObject();
            try {
                // The other process receives only the method id and closes its own activity.
                jsonObject.put("methodId", "NGWebViewClose");
                mIPCManager.send(jsonObject.toString());
            } catch (JSONException e) {
                NgWebviewLog.e(TAG, "closeWebView JSONException: " + e.getMessage());
            }

        } else {
            NgWebviewLog.d(TAG, "NGWebViewClose sameProcess,but it is activity");
            NgWebviewActivity ngWebviewActivity = NgWebviewActivity.getInstance();
            if (ngWebviewActivity == null) {
                NgWebviewLog.d(TAG, "NgWebviewActivity is null");
                return;
            }
            // Closes the in-process activity singleton, if one exists, passing a source tag that
            // marks the request as coming from this call.
            ngWebviewActivity.closeWebview("ntExtendFunc");
        }
    }

    // 支持 hidden, show
    public void controlWebView(Context context, String action) {
        // The proxy singleton is fetched before moving to the UI thread. If it is null then, the
        // action is skipped even if a proxy appears later.
        final NgWebviewProxy2 ngWebviewProxy2 = NgWebviewProxy2.getInstance();
        NgWebviewLog.i(TAG, "controlWebView action:" + action);
        if (context != null) {
            mContext = context;
        }
        if (mContext == null || !(mContext instanceof Activity)) {
            NgWebviewLog.e(TAG, "controlWebView context no instanceof Activity or is null");
            return;
        }
        if (mWebViewCallbackOfIndependent == null) {
            NgWebviewLog.e(TAG, "webview_callback control is null");
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebViewConfig.isFloatView()) {
                    NgWebviewLog.d(TAG, "floatView NGWebViewControl");
                    if (ngWebviewProxy2 == null) {
                        NgWebviewLog.d(TAG, "ngWebviewProxy2 is null");
                        return;
                    }
                    // Only "hidden" and "show" do anything. Any other action changes nothing, yet
                    // the success line below is still logged.
                    if ("hidden".equals(action)) {
                        ngWebviewProxy2.hideFloatView();
                    } else if ("show".equals(action)) {
                        ngWebviewProxy2.showFloatView();
                    }
                    NgWebviewLog.i(TAG, "controlWebView action:" + action + " success");
                } else {
                    // Activity-mode pages ignore show and hide entirely.
                    NgWebviewLog.d(TAG, "only float view support hidden or show");
                }
            }
        });
    }

    public void executeJSText(final String jsText) {
        NgWebviewLog.i(TAG, "executeJSText:" + jsText);
        // Relies only on the stored context, so an earlier call must have provided an Activity.
        if (mContext == null || !(mContext instanceof Activity)) {
            NgWebviewLog.e(TAG, "executeJSText context no instanceof Activity or is null");
            return;
        }
        // An empty or null script is rejected before any route is chosen.
        if (TextUtils.isEmpty(jsText)) {
            NgWebviewLog.e(TAG, "executeJS params is empty");
            return;
        }
        if (mWebViewCallbackOfIndependent == null) {
            NgWebviewLog.e(TAG, "webview_callback executeJS is null");
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //如果是悬浮窗口
                if (mWebViewConfig.isFloatView()) {
                    NgWebviewProxy2 ngWebviewProxy2 = NgWebviewProxy2.getInstance();
                    if (ngWebviewProxy2 == null) {
                        NgWebviewLog.e(TAG, "ngWebviewProxy2 is null");
                        return;
                    }
                    if (ngWebviewProxy2.isNoDisplayedScreen()) {
                        NgWebviewLog.e(TAG, "floatView no displayed on screen");
                        return;
                    }
                    ngWebviewProxy2.onExecuteJsText(jsText);
                } else if (mIPCManager != null && !mWebViewConfig.isSingleProcess()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("methodId", "NGWebViewExecuteJSText");
                        jsonObject.put("JSText", jsText);
                        mIPCManager.send(jsonObject.toString());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    NgWebviewActivity ngWebviewActivity = NgWebviewActivity.getInstance();
                    if (ngWebviewActivity == null) {
                        NgWebviewLog.d(TAG, "NgWebviewActivity is null");
                        return;
                    }
                    ngWebviewActivity.onExecuteJsText(jsText);
                }
            }
        });
    }


    /**
     * Location and size strings are passed to each route unparsed. Their format is decided by the
     * proxy or activity that receives them.
     */
    public void updateWebView(Context context, final String location, final String size) {
        NgWebviewLog.i(TAG, "update WebView " + "location:" + location + "___size:" + size);
        if (context != null) {
            mContext = context;
        }
        if (mContext == null || !(mContext instanceof Activity)) {
            NgWebviewLog.e(TAG, "updateWebView context no instanceof Activity or is null");
            return;
        }
        if (mWebViewCallbackOfIndependent == null) {
            NgWebviewLog.e(TAG, "webview_callback updateWebView is null");
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //如果是悬浮窗口
                if (mWebViewConfig.isFloatView()) {
                    NgWebviewProxy2 ngWebviewProxy2 = NgWebviewProxy2.getInstance();
                    if (ngWebviewProxy2 == null) {
                        NgWebviewLog.e(TAG, "ngWebviewProxy2 is null");
                        return;
                    }
                    ngWebviewProxy2.updateSizeAndLocation(location, size);
                } else if (mIPCManager != null && !mWebViewConfig.isSingleProcess()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("methodId", "NGWebViewUpdateSizeAndLocation");
                        jsonObject.put("location", location);
                        jsonObject.put("size", size);
                        mIPCManager.send(jsonObject.toString());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }


                } else {
                    NgWebviewActivity ngWebviewActivity = NgWebviewActivity.getInstance();
                    if (ngWebviewActivity == null) {
                        NgWebviewLog.d(TAG, "NgWebviewActivity is null");
                        return;
                    }
                    ngWebviewActivity.updateSizeAndLocation(location, size);
                }
            }
        });
    }

    /**
     * The URL is neither checked for empty nor put into the stored config, so the config keeps the
     * URL from the last open.
     */
    public void loadNewUrl(Context context, final String url) {
        NgWebviewLog.i(TAG, "loadNewUrl:" + url);
        if (context != null) {
            mContext = context;
        }
        if (mContext == null || !(mContext instanceof Activity)) {
            NgWebviewLog.e(TAG, "openWebView context no instanceof Activity or is null");
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //如果是悬浮窗口
                if (mWebViewConfig.isFloatView()) {
                    NgWebviewProxy2 ngWebviewProxy2 = NgWebviewProxy2.getInstance();
                    if (ngWebviewProxy2 == null) {
                        NgWebviewLog.e(TAG, "ngWebviewProxy2 is null");
                        return;
                    }
                    if (ngWebviewProxy2.isNoDisplayedScreen()) {
                        NgWebviewLog.e(TAG, "floatView no displayed on screen");
                        return;
                    }
                    ngWebviewProxy2.onLoadNewUrl(url);
                } else if (mIPCManager != null && !mWebViewConfig.isSingleProcess()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("methodId", "NGWebViewLoadNewUrl");
                        jsonObject.put("url", url);
                        mIPCManager.send(jsonObject.toString());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    NgWebviewActivity ngWebviewActivity = NgWebviewActivity.getInstance();
                    if (ngWebviewActivity == null) {
                        NgWebviewLog.d(TAG, "NgWebviewActivity is null");
                        return;
                    }
                    ngWebviewActivity.onLoadNewUrl(url);
                }
            }
        });
    }

    /**
     * @param cbid  回调 id
     * @param extra 消息上下文数据（JSON 字符串）
     */
    public void callbackToWeb(String cbid, String extra) {
        // Plain variant: the floating view and the activity use onJsCallback.
        callbackToWebInternal(cbid, extra, false);
    }

    /**
     * Escaped variant: the floating view and the activity use onJsCallback2. The IPC route sends
     * the same message either way.
     */
    public void callbackToWebEscaped(String cbid, String extra) {
        callbackToWebInternal(cbid, extra, true);
    }

    private void callbackToWebInternal(String cbid, String extra, boolean useEscape) {
        NgWebviewLog.i(TAG, "cbid:" + cbid + "\\n" + "extra:" + extra + "\\n" + "useEscape:" + useEscape);
        // Both an id and an extra are required. The check runs on the calling thread, before the
        // hop to the UI thread.
        if (TextUtils.isEmpty(cbid) || TextUtils.isEmpty(extra)) {
            NgWebviewLog.e(TAG, "callbackToWeb cbId or extra is null");
            return;
        }
        if (mContext == null || !(mContext instanceof Activity)) {
            NgWebviewLog.e(TAG, "callbackToWeb context no instanceof Activity or is null");
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // extra must be a JSON object. The method id and callback id are added to it,
                    // overwriting same-named keys. For example, cbid "7" with extra {"a":1}
                    // becomes an object with keys a, methodId and callback_id.
                    JSONObject jsonObject = new JSONObject(extra);
                    jsonObject.put("methodId", "NGWebViewCallbackToWeb");
                    jsonObject.put("callback_id", cbid);
                    //如果是悬浮窗口
                    if (mWebViewConfig.isFloatView()) {
                        NgWebviewProxy2 ngWebviewProxy2 = NgWebviewProxy2.getInstance();
                        if (ngWebviewProxy2 == null) {
                            NgWebviewLog.e(TAG, "ngWebviewProxy2 is null");
                            return;
                        }
                        if (ngWebviewProxy2.isNoDisplayedScreen()) {
                            NgWebviewLog.e(TAG, "floatView no displayed on screen");
                            return;
                        }
                        if (useEscape) {
                            ngWebviewProxy2.onJsCallback2(cbid, jsonObject.toString());
                        } else {
                            ngWebviewProxy2.onJsCallback(cbid, jsonObject.toString());
                        }
                    } else if (mIPCManager != null && !mWebViewConfig.isSingleProcess()) {
                        // Over IPC the whole object, including callback_id, is the message, so the
                        // other process reads the id from it.
                        mIPCManager.send(jsonObject.toString());
                    } else {
                        NgWebviewActivity ngWebviewActivity = NgWebviewActivity.getInstance();
                        if (ngWebviewActivity == null) {
                            NgWebviewLog.d(TAG, "NgWebviewActivity is null");
                            return;
                        }
                        if (useEscape) {
                            ngWebviewActivity.onJsCallback2(cbid, jsonObject.toString());
                        } else {
                            ngWebviewActivity.onJsCallback(cbid, jsonObject.toString());
                        }
                    }
                } catch (JSONException e) {
                    // A non-object extra such as "[1]" or plain text is logged here on the UI
                    // thread, like the empty check above.
                    NgWebviewLog.e(TAG, "callbackToWeb JSONException: " + e.getMessage());
                }
            }
        });
    }


    /**
     * The proxy singleton, if any, is updated first, then the modules manager, so the floating
     * view relays out before other modules react.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        NgWebviewLog.d(TAG, "onConfigurationChanged...");
        if (NgWebviewProxy2.getInstance() != null) {
            NgWebviewProxy2.getInstance().onConfigurationChanged(newConfig);
        }
        if (ModulesManager.getInst() != null) {
            ModulesManager.getInst().onConfigurationChanged(newConfig);
        }
    }

    public void onCreate(Context context, Bundle savedInstanceState) {
        NgWebviewLog.d(TAG, "onCreate...");

        // Stores the host context before the modules manager is set up, so later calls without a
        // context can use it.
        if (context != null) {
            mContext = context;
        }

        // init must come before onCreate so the modules manager has the context when it handles
        // creation.
        ModulesManager.getInst().init(context);
        ModulesManager.getInst().onCreate(savedInstanceState);
    }

    public void onResume() {
        NgWebviewLog.d(TAG, "onResume...");
        // The floating proxy exists only after a floating open, so it is checked for null on each
        // forward.
        if (NgWebviewProxy2.getInstance() != null) {
            NgWebviewProxy2.getInstance().onResume();
        }
        //回调其他 sdk
        if (ModulesManager.getInst() != null) {
            ModulesManager.getInst().onResume();
        }
    }

    public void onStop() {
        NgWebviewLog.d(TAG, "onStop...");
        // Stop reaches the floating view before the other modules, the same order as resume.
        if (NgWebviewProxy2.getInstance() != null) {
            NgWebviewProxy2.getInstance().onStop();
        }
        if (ModulesManager.getInst() != null) {
            ModulesManager.getInst().onStop();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NgWebviewLog.d(TAG, "onActivityResult...");
        NgWebviewLog.d(TAG, "requestCode: " + requestCode);
        NgWebviewLog.d(TAG, "resultCode: " + resultCode);
        if (data != null) {
            NgWebviewLog.d(TAG, "data: " + data);
        }
        // Every result is first passed to the proxy and the modules manager. Only a result with
        // both of this class's codes then changes the open guard.
        if (NgWebviewProxy2.getInstance() != null) {
            NgWebviewProxy2.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        if (ModulesManager.getInst() != null) {
            ModulesManager.getInst().onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == REQUEST_HAS_OPEN_CODE && resultCode == RESULT_HAS_OPEN_CODE) {
            // With no data intent the guard is left unchanged, so the activity still counts as
            // open.
            if (data != null) {
                // A result of true marks the page as closed; otherwise it stays counted as open.
                isActivityHasOpen = !data.getBooleanExtra("closeWebviewSuccess", false);
            }
            NgWebviewLog.d(TAG, "isActivityHasOpen: " + isActivityHasOpen);
        }
    }

    public void onBackPressed() {
        NgWebviewLog.d(TAG, "onBackPressed...");
        if (NgWebviewProxy2.getInstance() != null) {
            NgWebviewProxy2.getInstance().onBackPressed();
        }
        if (ModulesManager.getInst() != null) {
            ModulesManager.getInst().onBackPressed();
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        NgWebviewLog.d(TAG, "onMultiWindowModeChanged...");
        // The flag is wrapped in a JSON request with a method id and sent through extendFunc
        // rather than through a dedicated lifecycle method.
        JSONObject data = new JSONObject();
        try {
            data.put("methodId", "handleOnMultiWindowModeChanged");
            data.put("isInMultiWindowMode", isInMultiWindowMode);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (ModulesManager.getInst() != null) {
            ModulesManager.getInst().extendFunc("NgWebView", "ngWebViewGeneral", data.toString());
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        NgWebviewLog.d(TAG, "onWindowFocusChanged...");
        // Only the modules manager gets focus changes. The floating proxy is not called.
        if (ModulesManager.getInst() != null) {
            ModulesManager.getInst().onWindowFocusChanged(hasFocus);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NgWebviewLog.e(TAG, "onRequestPermissionsResult...");
        // Permission results go only to the modules manager, which passes them on to its modules.
        if (ModulesManager.getInst() != null) {
            ModulesManager.getInst().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Start, pause and restart reach only the modules manager, not the floating proxy.
     */
    public void onStart() {
        NgWebviewLog.d(TAG, "onStart...");
        if (ModulesManager.getInst() != null) {
            ModulesManager.getInst().onStart();
        }
    }

    public void onPause() {
        NgWebviewLog.d(TAG, "onPause...");
        if (ModulesManager.getInst() != null) {
            ModulesManager.getInst().onPause();
        }
    }

    public void onRestart() {
        NgWebviewLog.d(TAG, "onRestart...");
        if (ModulesManager.getInst() != null) {
            ModulesManager.getInst().onRestart();
        }
    }


}
