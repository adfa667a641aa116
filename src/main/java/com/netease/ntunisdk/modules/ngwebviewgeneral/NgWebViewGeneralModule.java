/*
 * Routes web view requests by methodId. NGWebViewOpenURL builds a WebViewConfig and opens the
 * page; the other methodIds go to whichever page is open. For those, a displayed float view is
 * tried first, then an NgWebviewActivity in this process, then the IPC channel to a page in its
 * own process; with none of these the request is refused. extendFunc always returns "", so answers
 * arrive only through callbacks. The host activity's lifecycle events go to the float view
 * singleton when one exists.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.base.ModuleBase;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.NgwebviewProxy2Callback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.aidl.IPCConstant;
import com.netease.ntunisdk.modules.ngwebviewgeneral.aidl.IPCWebViewManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity.NgWebviewActivity;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity.NgWebviewActivityEx;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;
import com.netease.ntunisdk.util.cutout.CutoutUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "ngWebViewGeneral" module: the web view requests that the game or a plug-in sends through
 * the SDK's extendFunc (methodIds NGWebView*, NGWebviewClearCache). NGWebViewOpenURL opens a page
 * as a float view over the game, or as NgWebviewActivity (NgWebviewActivityEx in its own process
 * unless isSingleProcess) when isFloatView is off; the other methodIds act on the open page
 * (through IPCWebViewManager when the activity runs in its own process). The page reports to the
 * SDK (SdkBase.extendFuncCall) itself; a request that cannot be carried out is answered through
 * the module callback with respCode 1.
 */
public class NgWebViewGeneralModule extends ModuleBase {
    private static final String TAG = "NgWebViewGeneralModule";
    /**
     * Request code of the startActivityForResult call that opens the page activity.
     */
    private static final int REQUEST_HAS_OPEN_CODE = 2099;

    /**
     * The float view this module created; its close callback clears it, so the next float open
     * builds a new one.
     */
    private NgWebviewProxy2 mProxy;
    /** The channel to a page opened in its own process (isSingleProcess off). */
    private IPCWebViewManager mIPCManager;

    public NgWebViewGeneralModule() {
        super("ngWebViewGeneral");
    }

    @Override
    public String extendFunc(String source, String json, Object... extras) {
        NgWebviewLog.i(TAG, "extendFunc from " + source + ": " + json);
        JSONObject request;
        try {
            // A request that is not JSON gets no callback, because refuse needs the parsed
            // request; it is only logged.
            request = new JSONObject(json);
        } catch (JSONException e) {
            NgWebviewLog.e(TAG, "not JSON: " + json);
            return "";
        }
        String methodId = request.optString("methodId");
        // Pages are drawn over this activity or started from it, so without one every methodId is
        // refused.
        if (!(mContext instanceof Activity)) {
            refuse(source, request, "no activity to show a web view on");
            return "";
        }
        final Activity activity = (Activity) mContext;
        // Both singletons are read once per call and either may be null: proxy is the registered
        // float view, page the in-process activity.
        NgWebviewProxy2 proxy = NgWebviewProxy2.getInstance();
        NgWebviewActivity page = NgWebviewActivity.getInstance();
        switch (methodId) {
            case "NGWebViewOpenURL":
                openURL(source, activity, request);
                break;
            case "NGWebViewClose":
                // A float view that exists but shows nothing is skipped, so the request falls
                // through to an activity page or the IPC channel.
                if (proxy != null && !proxy.isNoDisplayedScreen()) {
                    proxy.closeWebview("ntExtendFunc");
                } else if (page != null) {
                    page.closeWebview("ntExtendFunc");
                } else if (mIPCManager != null) {
                    // The raw request JSON is sent unchanged to the page's process.
                    mIPCManager.send(json);
                } else {
                    refuse(source, request, "no web view is open");
                }
                break;
            case "NGWebViewExecuteJSText":
                if (proxy != null && !proxy.isNoDisplayedScreen()) {
                    proxy.onExecuteJsText(request.optString("JSText"));
                } else if (page != null) {
                    page.onExecuteJsText(request.optString("JSText"));
                } else if (mIPCManager != null) {
                    mIPCManager.send(json);
                } else {
                    refuse(source, request, "no web view is open");
                }
                break;
            case "NGWebViewLoadNewUrl":
                if (proxy != null && !proxy.isNoDisplayedScreen()) {
                    proxy.onLoadNewUrl(request.optString("url"));
                } else if (page != null) {
                    page.onLoadNewUrl(request.optString("url"));
                } else if (mIPCManager != null) {
                    mIPCManager.send(json);
                } else {
                    refuse(source, request, "no web view is open");
                }
                break;
            case "NGWebViewCallbackToWeb": {
                String cbid = request.optString("callback_id");
                if (proxy != null && !proxy.isNoDisplayedScreen()) {
                    // The whole request JSON goes along with the callback id, so the page receives
                    // every field the caller sent.
                    proxy.onJsCallback(cbid, json);
                } else if (page != null) {
                    page.onJsCallback(cbid, json);
                } else if (mIPCManager != null) {
                    mIPCManager.send(json);
                } else {
                    refuse(source, request, "no web view is open");
                }
                break;
            }
            case "NGWebViewUpdateSizeAndLocation":
                if (proxy != null && !proxy.isNoDisplayedScreen()) {
                    proxy.updateSizeAndLocation(request.optString("location"), request.optString("size"));
                } else if (page != null) {
                    page.updateSizeAndLocation(request.optString("location"), request.optString("size"));
                } else if (mIPCManager != null) {
                    mIPCManager.send(json);
                } else {
                    refuse(source, request, "no web view is open");
                }
                break;
            case "NGWebViewControl":
                // Acts only on a float view and does not check whether it is displayed; an action
                // other than hidden or show does nothing and is not refused.
                if (proxy == null) {
                    refuse(source, request, "only a float view hides");
                } else if ("hidden".equals(request.optString("action"))) {
                    proxy.hideFloatView();
                } else if ("show".equals(request.optString("action"))) {
                    proxy.showFloatView();
                }
                break;
            case "NGWebviewClearCache":
                // Clearing the cache needs a float view instance; with only an activity page the
                // request is refused.
                if (proxy != null) {
                    proxy.onClearCache();
                } else {
                    refuse(source, request, "no web view is open");
                }
                break;
            default:
                refuse(source, request, "unknown methodId");
                break;
        }
        return "";
    }

    private void openURL(String source, final Activity activity, JSONObject request) {
        String url = request.optString("URLString");
        // Only http, https and file URLs are opened; an empty URLString or any other scheme is
        // refused before anything is set up.
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))) {
            refuse(source, request, "URLString is not a web page: " + url);
            return;
        }
        // The page's own requests (nativeHttpRequest, fallback hosts) go out as this game.
        final String jfGameId = SdkMgr.getInst() == null ? null : SdkMgr.getInst().getPropStr("JF_GAMEID");
        NgWebViewInitializer.setCommonNetParams(jfGameId, NgWebViewInitializer.getPublishArea());
        final WebViewConfig config = toConfig(request);
        config.setUrl(url);
        config.setHasCutout(CutoutUtil.hasCutout(activity));
        // Index 0 holds the cutout width and index 1 its height.
        int[] cutout = CutoutUtil.getCutoutWidthHeight(activity);
        config.setCutoutWidth(cutout[0]);
        config.setCutoutHeight(cutout[1]);
        // Example: on API level 33 this contains " os/android33", with no space between the name
        // and the number.
        String userAgent = " Unisdk/2.1 NetType/" + NgWebView.getNetworkType() + " os/android" + Build.VERSION.SDK_INT
                + " ngwebview/" + NgWebView.SDK_VERSION + " package_name/" + activity.getPackageName();
        // The caller's gmbridgeUseragentExtend and additionalUserAgent follow the built part, each
        // after a space, so empty values leave extra spaces.
        config.setAdditionalUserAgent(userAgent + " " + request.optString("gmbridgeUseragentExtend") + " " + config.getAdditionalUserAgent());
        // The views and the activity are created on the UI thread; the work is only queued here,
        // so extendFunc returns before the page opens.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (config.isFloatView()) {
                    // An existing float view is reused for the new page.
                    if (mProxy == null) {
                        mProxy = new NgWebviewProxy2(activity, true);
                    }
                    mProxy.openWebView(config, new NgwebviewProxy2Callback() {
                        @Override
                        public void close() {
                            mProxy = null;
                        }
                    });
                } else {
                    Intent intent = new Intent(activity, config.isSingleProcess() ? NgWebviewActivity.class : NgWebviewActivityEx.class);
                    if (!config.isSingleProcess()) {
                        // Each page opened in its own process replaces any earlier IPC manager;
                        // the service is bound before the activity is started.
                        mIPCManager = new IPCWebViewManager();
                        mIPCManager.bindService(activity);
                        // The page's process has its own memory, so the game id and debug flag
                        // travel in the intent.
                        intent.putExtra(IPCConstant.INTENT_KEY_JF_GAME_ID, jfGameId);
                        intent.putExtra(IPCConstant.INTENT_KEY_IS_DEBUG, NgWebviewLog.isDebug);
                    }
                    // The whole config travels as one extra under webviewParams.
                    intent.putExtra("webviewParams", config);
                    activity.startActivityForResult(intent, REQUEST_HAS_OPEN_CODE);
                }
            }
        });
    }

    /**
     * The config of an NGWebViewOpenURL request. Flags come as JSON booleans or as "1"/"0"; a
     * page is a float view unless isFloatView says otherwise, full screen unless it has a size,
     * and draggable pages are float views.
     */
    private static WebViewConfig toConfig(JSONObject r) {
        WebViewConfig c = new WebViewConfig();
        c.setAdditionalUserAgent(r.optString("additionalUserAgent"));
        c.setCustomJS(r.optString("customJS"));
        c.setInterceptSchemes(r.optString("interceptSchemes"));
        c.setFloating(r.optString("floating"));
        c.setWebviewCtx(r.optString("webviewCtx"));
        c.setBackgroundColor(r.optString("backgroundColor"));
        c.setBlackBorderColor(r.optString("blackBorderColor"));
        c.setCallbackChannel(r.optString("callbackChannel"));
        c.setExtraData(r.optString("extraData"));
        c.setChannelMethodIDWhiteList(r.optString("channelMethodIDWhiteList"));
        c.setRequestUrlWhitelist(r.optString("requestUrlWhitelist"));
        c.setUpdateCDNUrl(r.optString("updateCDNUrl"));
        c.setLanguageCode(r.optString("languageCode"));
        c.setPermissionTips(r.optString("permissionTips"));
        c.setPermissionTipsOfRefuse(r.optString("permissionTipsOfRefuse"));
        c.setGmbridgeLauangeInfo(r.optString("gmbridgeLauangeInfo"));
        c.setX(r.optInt("x"));
        c.setY(r.optInt("y"));
        c.setWidth(r.optInt("width"));
        c.setHeight(r.optInt("height"));
        c.setOrientation(r.optInt("orientation"));
        c.setFloatView(flag(r, "isFloatView", true));
        c.setDraggable(flag(r, "isDraggable", false));
        // Example: isFloatView "0" with isDraggable true still gives a float view.
        if (c.isDraggable()) {
            c.setFloatView(true);
        }
        // Example: width 300 with height 0 is full screen; width and height both above zero give a
        // sized page.
        c.setFullScreen(!(c.getWidth() > 0 && c.getHeight() > 0));
        // Pages open in this process unless isSingleProcess is false or "0".
        c.setSingleProcess(flag(r, "isSingleProcess", true));
        c.setHasPdfView(flag(r, "isHasPdfView", false));
        c.setGmbridge(flag(r, "isGmbridge", false));
        c.setShowProgressBar(flag(r, "isShowProgressBar", false));
        c.setEnablePermissionTip(flag(r, "enablePermissionTip", false));
        c.setCloseButtonVisible(flag(r, "closeButtonVisible", false));
        c.setEnableRtl(flag(r, "enableRTL", false));
        c.setTurnOffSensor(flag(r, "isTurnOffSensor", false));
        // Back key support is always on; a request cannot turn it off.
        c.setSupportBackKey(true);
        // Set only when the key is present; otherwise WebViewConfig keeps its own default.
        if (r.has("navigationBarVisible")) {
            c.setNavigationBarVisible(flag(r, "navigationBarVisible", false));
        }
        return c;
    }

    /**
     * Reads a flag sent as a JSON boolean, a number or a string. true, "true", 1 and "1" count as
     * true, a missing key gives fallback, and any other value counts as false. An explicit JSON
     * null or "yes" therefore gives false, not fallback.
     */
    private static boolean flag(JSONObject r, String key, boolean fallback) {
        Object v = r.opt(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v == null ? fallback : "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v));
    }

    /**
     * Adds respCode 1 and respMsg to the caller's own request and sends it back through the module
     * callback, so the caller sees its original fields beside the reason.
     */
    private void refuse(String source, JSONObject request, String reason) {
        NgWebviewLog.e(TAG, "refused: " + reason);
        try {
            request.put("respCode", 1);
            request.put("respMsg", reason);
        } catch (JSONException ignored) {
        }
        callback(source, request.toString());
    }

    @Override
    public void onResume() {
        // Lifecycle calls go only to the float view; an activity page receives its own lifecycle
        // from the system.
        if (NgWebviewProxy2.getInstance() != null) {
            NgWebviewProxy2.getInstance().onResume();
        }
    }

    @Override
    public void onStop() {
        if (NgWebviewProxy2.getInstance() != null) {
            NgWebviewProxy2.getInstance().onStop();
        }
    }

    @Override
    public void onBackPressed() {
        if (NgWebviewProxy2.getInstance() != null) {
            NgWebviewProxy2.getInstance().onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed on for every request code, REQUEST_HAS_OPEN_CODE included, but only when a float
        // view exists.
        if (NgWebviewProxy2.getInstance() != null) {
            NgWebviewProxy2.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (NgWebviewProxy2.getInstance() != null) {
            NgWebviewProxy2.getInstance().onConfigurationChanged(newConfig);
        }
    }
}
