/*
 * Runs the in-game support page: a floating button with red-dot menus, a loading dialog, and a web
 * page opened either in one of the bundled webview activities or through the SDK's NGWebView
 * extension call. A refer that is not an http URL is resolved to a full URL by DataManager on a
 * background task. If no URL comes back, or the language changed since the last token, a token is
 * requested through ITokenRequest and the pending action is kept in mTodoAfterSetGenTokenResponse.
 * When the host passes the response to setGenTokenResponse, that action resumes: the page opens
 * with the remembered refer, or the menus expand. Static GmSettings fields and the static
 * language-change flag carry state between calls.
 */
package com.netease.unisdk.gmbridge5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.util.cutout.CutoutUtil;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivityEx;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivityEx2;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivityEx3;
import com.netease.unisdk.gmbridge5.aidl.IPCBridgeManager;
import com.netease.unisdk.gmbridge5.data.DataManager;
import com.netease.unisdk.gmbridge5.data.I18nInfo;
import com.netease.unisdk.gmbridge5.data.I18nManager;
import com.netease.unisdk.gmbridge5.data.SPSingleton;
import com.netease.unisdk.gmbridge5.log.NgLog;
import com.netease.unisdk.gmbridge5.task.TaskExecutor;
import com.netease.unisdk.gmbridge5.view.FloatWindow;
import com.netease.unisdk.gmbridge5.view.LoadingDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GmBridge {
    private static final String TAG = "gm_bridge";
    private static final String PREFERENCES_KEY_GM_LANGUAGE_CODE = "gm_language_code_";
    /**
     * Values of mTodoAfterSetGenTokenResponse. 0 means no action is waiting for a token response.
     */
    private static final int SHOW_MENUS_AFTER_SETGENTOKENRESPONSE = 1;
    private static final int OPEN_PAGE_AFTER_SETGENTOKENRESPONSE = 2;

    /**
     * The last visibility asked for through setFloatBtnVisible. sdkOnResume reads it, so a button
     * hidden on purpose stays hidden after a pause and resume.
     */
    private boolean mVisible = true;
    private DataManager mDataManager;
    private FloatWindow mFloatWindow;
    private Context mContext;
    /**
     * Replaced on every launch of the separate webview activity: the old binding is undone before
     * a new one is made, so only one binding is held at a time.
     */
    private IPCBridgeManager mIPCManager;
    public static IWebCloseListener sWebCloseListener;
    private ITokenRequest mTokenRequest;
    private LoadingDialog mLoadingDialog;
    /**
     * The refer from the latest openGMPage call, kept so setGenTokenResponse can repeat the open
     * once a token arrives.
     */
    private String mRefer;
    private int mTodoAfterSetGenTokenResponse;
    /**
     * Set by setLanguage when the language code differs from the stored one. The next openGMPage
     * that resolves a refer clears it and forces a token request. It is static but reassigned in
     * the constructor, so each new GmBridge starts with it false.
     */
    private static AtomicBoolean isRefreshTokenOfChangeLanguage;

    public GmBridge(Context context) {
        mContext = context;
        // Starts the shared background executor used for URL lookups and language loading. destroy
        // shuts it down.
        TaskExecutor.init(2, 5, 0);
        mDataManager = new DataManager(context);
        isRefreshTokenOfChangeLanguage = new AtomicBoolean(false);
    }

    public void sdkOnResume() {
        if (mFloatWindow != null && mVisible) {
            mFloatWindow.show();
        }
    }

    public void sdkOnPause() {
        if (mFloatWindow != null) {
            mFloatWindow.hide();
        }
    }

    public void setDebug(boolean isDebug) {
        NgLog.isDebug = isDebug;
    }

    public void setTokenRequest(ITokenRequest tokenRequest) {
        mTokenRequest = tokenRequest;
    }

    public void setWebCloseListener(IWebCloseListener webCloseListener) {
        sWebCloseListener = webCloseListener;
    }

    public void setRoleId(String roleId) {
        mDataManager.setRoleId(roleId);
    }

    /**
     * The host calls this with the token response that follows ITokenRequest.doRequest. Example:
     * openGMPage("faq") finds no full URL and sets the pending action to 2. When the response
     * arrives, it is stored in DataManager and the page open is retried on the UI thread with the
     * same refer.
     */
    public void setGenTokenResponse(String response) {
        hideLoadingDialog();
        mDataManager.setGenTokenResponse(response);
        NgLog.d(TAG, "mTodoAfterSetGenTokenResponse: " + mTodoAfterSetGenTokenResponse);
        if (mTodoAfterSetGenTokenResponse == OPEN_PAGE_AFTER_SETGENTOKENRESPONSE) {
            NgLog.d(TAG, "mTodoAfterSetGenTokenResponse == OPEN_PAGE_AFTER_SETGENTOKENRESPONSE");
            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NgLog.d(TAG, "openGMPage from setGenTokenResponse");
                    // The first openGMPage call already set this flag. Without clearing it, the
                    // retried call would stop at the duplicate-open check and open nothing.
                    GmSettings.IS_HAS_START_UP = false;
                    if (GmSettings.IS_OPEN_BY_NGWEBVIEW) {
                        // gotoNgWebview does not reset the pending action, unlike
                        // gotoGMWebviewActivity, so it is cleared here before the NGWebView path.
                        mTodoAfterSetGenTokenResponse = 0;
                        openGMPage(mRefer, GmSettings.NGWEBVIEW_PARAM);
                    } else {
                        openGMPage(mRefer);
                    }
                }
            });
        } else if (mTodoAfterSetGenTokenResponse == SHOW_MENUS_AFTER_SETGENTOKENRESPONSE) {
            NgLog.d(TAG, "mTodoAfterSetGenTokenResponse == SHOW_MENUS_AFTER_SETGENTOKENRESPONSE");
            // The menus expand only if the float window has already been created by
            // setFloatBtnVisible.
            if (mFloatWindow != null) {
                mFloatWindow.showExpandLayout();
            }
        }
    }

    /**
     * Opens the page in one of the bundled webview activities. mContext is cast to Activity, so
     * the bridge must be built with an Activity. Cutout size is read on the calling thread before
     * any background work and passed on to the activity.
     */
    public void openGMPage(final String refer) {
        NgLog.d(TAG, "ntOpenGMPage : " + refer);
        final boolean hasCutout = CutoutUtil.hasCutout((Activity)mContext);
        final int cutoutWidth = CutoutUtil.getCutoutWidthHeight((Activity)mContext)[0];
        final int cutoutHeight = CutoutUtil.getCutoutWidthHeight((Activity)mContext)[1];
        NgLog.d(TAG, "hasCutout : " + hasCutout);

        // Stored before the duplicate check, so a token-driven retry always uses the newest refer.
        mRefer = refer;
        // 防止重复打开页面
        NgLog.d(TAG, "GmSettings.IS_HAS_START_UP : " + GmSettings.IS_HAS_START_UP);
        // A second call made while an open is already under way returns here. setGenTokenResponse
        // clears the flag before it retries.
        if (GmSettings.IS_HAS_START_UP)
            return;
        GmSettings.IS_HAS_START_UP = true;

        // 如果传入的参数是http打头的url，则直接打开GMWebviewActivity，否则请求whole_path，再打开GMWebviewActivity.
        if (!TextUtils.isEmpty(refer) && refer.startsWith("http")) {
            gotoGMWebviewActivity(refer, hasCutout, cutoutWidth, cutoutHeight);
        } else {
            TaskExecutor.executeTask(new Runnable() {
                @Override
                public void run() {
                    final String url = mDataManager.getWholeUrl(refer);

                    // 需要重新获取token
                    if (TextUtils.isEmpty(url) || isRefreshTokenOfChangeLanguage.get()) {
                        mTodoAfterSetGenTokenResponse = OPEN_PAGE_AFTER_SETGENTOKENRESPONSE;
                        isRefreshTokenOfChangeLanguage.set(false);
                        showLoadingDialog();
                        // setTokenRequest must have been called before this point, or no token can
                        // be requested.
                        mTokenRequest.doRequest();
                    } else {
                        // The lookup ran on a worker thread, so the activity start is posted back
                        // to the UI thread.
                        TaskExecutor.runTaskOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gotoGMWebviewActivity(url, hasCutout, cutoutWidth, cutoutHeight);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same lookup and token logic as the one-argument overload, but the page opens through
     * NGWebView with the caller's JSON parameters. mRefer is stored so setGenTokenResponse can
     * repeat the open, using GmSettings.NGWEBVIEW_PARAM in place of this argument.
     */
    public void openGMPage(final String refer, final String ngwebviewParam) {
        NgLog.d(TAG, "ntOpenGMPage : " + refer);
        NgLog.d(TAG, "ngwebviewParam : " + ngwebviewParam);
        NgLog.d(TAG, "hasCutout : " + CutoutUtil.hasCutout((Activity)mContext));

        mRefer = refer;
        NgLog.d(TAG, "GmSettings.IS_HAS_START_UP : " + GmSettings.IS_HAS_START_UP);

        // 如果传入的参数是http打头的url，则直接跳转，否则请求whole_path，再跳转.
        if (!TextUtils.isEmpty(refer) && refer.startsWith("http")) {
            gotoNgWebview(refer, ngwebviewParam);
        } else {
            TaskExecutor.executeTask(new Runnable() {
                @Override
                public void run() {
                    final String url = mDataManager.getWholeUrl(refer);

                    // 需要重新获取token
                    if (TextUtils.isEmpty(url) || isRefreshTokenOfChangeLanguage.get()) {
                        mTodoAfterSetGenTokenResponse = OPEN_PAGE_AFTER_SETGENTOKENRESPONSE;
                        isRefreshTokenOfChangeLanguage.set(false);
                        showLoadingDialog();
                        mTokenRequest.doRequest();
                    } else {
                        TaskExecutor.runTaskOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gotoNgWebview(url, ngwebviewParam);
                                // gotoNgWebview never hides the dialog itself, so it is hidden
                                // here after the NGWebView call on this path.
                                hideLoadingDialog();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Builds the JSON command for SdkMgr.ntExtendFunc. It starts from the caller's JSON, or an
     * empty object, and always overwrites the fixed keys. Display keys are filled from GmSettings
     * only when the caller left them out. Malformed caller JSON raises JSONException, which is
     * logged, and nothing opens.
     */
    private void gotoNgWebview(String url, String ngwebviewParam) {
        try {
            JSONObject jsonObject;
            if (!TextUtils.isEmpty(ngwebviewParam)) {
                jsonObject = new JSONObject(ngwebviewParam);
            } else {
                jsonObject = new JSONObject();
            }
            jsonObject.put("methodId", "NGWebViewOpenURL");
            jsonObject.put("URLString", url);
            jsonObject.put("navigationBarVisible", "1");
            jsonObject.put("isGmbridge", "1");
            jsonObject.put("isShowProgressBar", GmSettings.GM_SHOW_LOADING);
            jsonObject.put("gmbridgeVersion", GmSettings.VERSION);
            if (I18nManager.getI18nInfo() != null)
                jsonObject.put("gmbridgeLauangeInfo", I18nManager.getI18nInfo().toJsonStr());
            jsonObject.put("gmbridgeUseragentExtend", GmSettings.USERAGENT_EXTEND);
            jsonObject.put("noSetScreenOrientationSensorWhenPlayVideo", GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO);
            jsonObject.put("permissionTips", GmSettings.UNISDK_PERMISSION_TIPS);
            jsonObject.put("permissionTipsOfRefuse", GmSettings.UNISDK_PERMISSION_TIPS2);
            jsonObject.put("enablePermissionTip", GmSettings.ENABLE_UNISDK_PERMISSION_TIPS);
            // An orientation of 0 in settings is never written, so the receiver keeps its own
            // default unless the caller passed one.
            if (!jsonObject.has("orientation") && GmSettings.ORIENTATION != 0) {
                jsonObject.put("orientation", GmSettings.ORIENTATION);
            }
            if (!jsonObject.has("isFullScreen")) {
                // With the default CUTOUT_BLACK_BORDER of 1 this writes "1"; a setting of 0 writes
                // "2".
                jsonObject.put("isFullScreen", GmSettings.CUTOUT_BLACK_BORDER == 0 ? "2" : "1");
            }
            if (!jsonObject.has("blackBorderColor") && !TextUtils.isEmpty(GmSettings.CUTOUT_BLACK_BORDER_COLOR)) {
                jsonObject.put("blackBorderColor", GmSettings.CUTOUT_BLACK_BORDER_COLOR);
            }
            if (!jsonObject.has("backgroundColor") && !TextUtils.isEmpty(GmSettings.WEBVIEW_BACKGROUND_COLOR)) {
                // The color string gets ",1" appended, so "#000000" is sent as "#000000,1".
                jsonObject.put("backgroundColor", GmSettings.WEBVIEW_BACKGROUND_COLOR + ",1");
            }
            if (!jsonObject.has("isSingleProcess")) {
                // The mapping is inverted: a nonzero GM_WEBVIEW_SINGLE_PROCESS sends "0", and 0
                // sends "1".
                jsonObject.put("isSingleProcess", GmSettings.GM_WEBVIEW_SINGLE_PROCESS != 0 ? "0" : "1");
            }
            SdkMgr.getInst().ntExtendFunc(jsonObject.toString());
        } catch (JSONException e) {
            NgLog.e(TAG, "gotoNgWebview JSONException : " + e.getMessage());
        }
    }

    /**
     * Picks the activity class and starts it with the URL and cutout data. If
     * GM_WEBVIEW_SINGLE_PROCESS is nonzero, GMWebviewActivityEx3 is used and every relevant
     * GmSettings value and the debug flag travel as intent extras, so that activity reads its
     * settings from the intent.
     */
    private void gotoGMWebviewActivity(String url, boolean hasCutout, int cutoutWidth, int cutoutHeight) {
        Intent tempintent;
        if (GmSettings.GM_WEBVIEW_SINGLE_PROCESS != 0) {
            tempintent = new Intent(mContext, GMWebviewActivityEx3.class);
            tempintent.putExtra("ORIENTATION", GmSettings.ORIENTATION);
            tempintent.putExtra("THEME_TRANSLUCENT", GmSettings.THEME_TRANSLUCENT);
            tempintent.putExtra("CUTOUT_MODE_SHORT_EDGES", GmSettings.CUTOUT_MODE_SHORT_EDGES);
            tempintent.putExtra("CUTOUT_MARGIN", GmSettings.CUTOUT_MARGIN);
            tempintent.putExtra("BLACK_BORDER_COLOR", GmSettings.CUTOUT_BLACK_BORDER_COLOR);
            tempintent.putExtra("WEBVIEW_BACKGROUND_COLOR", GmSettings.WEBVIEW_BACKGROUND_COLOR);
            tempintent.putExtra("BLACK_BORDER", GmSettings.CUTOUT_BLACK_BORDER);
            tempintent.putExtra("ENABLE_UNISDK_PERMISSION_TIPS", GmSettings.ENABLE_UNISDK_PERMISSION_TIPS);
            tempintent.putExtra("UNISDK_PERMISSION_TIPS", GmSettings.UNISDK_PERMISSION_TIPS);
            tempintent.putExtra("UNISDK_GM_PERMISSION_RECORD_TIPS", GmSettings.UNISDK_GM_PERMISSION_RECORD_TIPS);
            tempintent.putExtra("USERAGENT_CHANNEL", GmSettings.USERAGENT_CHANNEL);
            tempintent.putExtra("USERAGENT_EXTEND", GmSettings.USERAGENT_EXTEND);
            tempintent.putExtra("USERAGENT_UDID", GmSettings.USERAGENT_UDID);
            tempintent.putExtra("USERAGENT_JF_GAME_ID", GmSettings.USERAGENT_JF_GAME_ID);
            tempintent.putExtra("UNISDK_PERMISSION_TIPS2", GmSettings.UNISDK_PERMISSION_TIPS2);
            tempintent.putExtra("DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN", GmSettings.DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN);
            tempintent.putExtra("DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO", GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO);
            tempintent.putExtra("GM_WEBVIEW_SINGLE_PROCESS", GmSettings.GM_WEBVIEW_SINGLE_PROCESS);
            tempintent.putExtra("NGLOG_ISDEBUG", NgLog.isDebug);
            tempintent.putExtra("GM_SHOW_LOADING", GmSettings.GM_SHOW_LOADING);
            tempintent.putExtra("GM_USE_FONTS", GmSettings.GM_USE_FONTS);
            tempintent.putExtra("CAMERA_PERMISSION", GmSettings.CAMERA_PERMISSION);
            tempintent.putExtra("WEBVIEW_ORBIT_VERSION", GmSettings.WEBVIEW_ORBIT_VERSION);
            // When called from the one-argument openGMPage, this is true here, because the
            // duplicate guard has already set it.
            tempintent.putExtra("IS_HAS_START_UP", GmSettings.IS_HAS_START_UP);
            I18nInfo i18nInfo = I18nManager.getI18nInfo();
            if (i18nInfo != null) {
                tempintent.putExtra("GM_I18N_INFO", i18nInfo);
            }

            // Any earlier binding is undone first, so repeated opens do not stack service
            // bindings.
            if (mIPCManager != null) {
                mIPCManager.unbindService(mContext);
                mIPCManager = null;
            }
            mIPCManager = new IPCBridgeManager();
            mIPCManager.bindService(mContext);
        } else {
            int targetSdkVersion = mContext.getApplicationInfo().targetSdkVersion;
            // Only on a device running exactly API 26, with a target SDK of 27 or higher, is
            // GMWebviewActivityEx used, whatever THEME_TRANSLUCENT says. For example, API 26 with
            // target 30 picks Ex; API 28 with translucency on picks Ex2.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && targetSdkVersion >= Build.VERSION_CODES.O_MR1) {
                tempintent = new Intent(mContext, GMWebviewActivityEx.class);
            } else {
                if (GmSettings.THEME_TRANSLUCENT != 0) {
                    tempintent = new Intent(mContext, GMWebviewActivityEx2.class);
                } else {
                    tempintent = new Intent(mContext, GMWebviewActivity.class);
                }
            }
        }
        tempintent.putExtra("GM_WEBVIEW_URL", url);
        tempintent.putExtra("GM_HASCUTOUT", hasCutout);
        tempintent.putExtra("CUTOUT_WIDTH", cutoutWidth);
        tempintent.putExtra("CUTOUT_HEIGHT", cutoutHeight);
        // Starts the activity in a new task, so the launch works from whatever Context the bridge
        // holds.
        tempintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(tempintent);

        // After launch, the dialog is cleared and the pending action reset, so a later token
        // response does not open the page a second time.
        hideLoadingDialog();
        mTodoAfterSetGenTokenResponse = 0;

    }

    /**
     * Records the wanted visibility at once. The float window is created lazily at the bottom left
     * on the UI thread and then shown or hidden, so this can be called from any thread.
     */
    public void setFloatBtnVisible(final boolean visible) {
        mVisible = visible;
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFloatWindow == null) {
                    mFloatWindow = new FloatWindow(mContext, GmBridge.this, Gravity.BOTTOM | Gravity.LEFT);
                }
                if (visible) {
                    mFloatWindow.show();
                } else {
                    mFloatWindow.hide();
                }
            }
        });
    }

    /**
     * Takes either {"msgs":[{"menu_id":"a"},{"menu_id":"b"}]}, which adds a and b, or a single
     * object with its own menu_id. Array entries that are not objects are skipped. A missing
     * menu_id passes an empty string. Empty input does nothing, and parse errors are logged.
     */
    public void receiveMessage(String param1) {
        if (TextUtils.isEmpty(param1)) {
            return;
        }
        // Receiving a message always makes the float button visible and queues its creation before
        // the red dots are drawn.
        setFloatBtnVisible(true);
        try {
            JSONObject object = new JSONObject(param1);
            JSONArray array = object.optJSONArray("msgs");
            if (array != null) {
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    if (jsonObject != null) {
                        mDataManager.addRedIds(jsonObject.optString("menu_id"));
                    }
                }
            } else {
                mDataManager.addRedIds(object.optString("menu_id"));
            }
            // The red-dot state is redrawn from DataManager's full set of ids, not only the ids in
            // this message.
            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFloatWindow.showRed(mDataManager.getRedIds());
                }
            });
        } catch (Exception e) {
            NgLog.e(TAG, "ntReceiveMessage error : " + e.getMessage());
        }
    }

    /**
     * Hides the dialog, then closes the webview. It finishes the in-process activity when
     * GMWebviewActivity.getInstance returns one; otherwise it sends "destroy" through the IPC
     * manager, if one is bound. Last, it shuts down the executor started in the constructor.
     */
    public void destroy() {
        NgLog.d(TAG, "destroy ##");
        hideLoadingDialog();
        Activity webview = GMWebviewActivity.getInstance();
        if (webview != null) {
            webview.finish();
        } else {
            if (mIPCManager != null) {
                mIPCManager.send("destroy");
            }
        }
        TaskExecutor.shutdown();
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public FloatWindow getFloatWindow() {
        return mFloatWindow;
    }

    /**
     * Marks the menus as pending, then asks for a token. setGenTokenResponse expands the menus
     * when the response arrives.
     */
    public void requestMenus() {
        mTodoAfterSetGenTokenResponse = SHOW_MENUS_AFTER_SETGENTOKENRESPONSE;
        showLoadingDialog();
        mTokenRequest.doRequest();
    }

    /**
     * Does nothing when DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN is 1; other values show the
     * dialog. The dialog is created once, on the UI thread, and reused until it is hidden.
     */
    private void showLoadingDialog() {
        if (GmSettings.DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN == 1) {
            return;
        }
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(mContext);
                }
                mLoadingDialog.show();
            }
        });
    }

    /**
     * Uses the same suppression check as showLoadingDialog. The null check is repeated inside the
     * UI task because an earlier queued hide may already have destroyed the dialog by the time
     * this task runs.
     */
    private void hideLoadingDialog() {
        Log.d(TAG, "hideLoadingDialog...");
        if (GmSettings.DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN == 1) {
            return;
        }
        if (mLoadingDialog != null) {
            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.destroy();
                        mLoadingDialog = null;
                    }
                }
            });
        }
    }

    /**
     * 设置语种code
     */
    public void setLanguage(final String language) {
        // Compares with the code stored in the "uni_gm_bridge" preferences. For example, stored
        // "en" and a call with "fr" sets the refresh flag and stores "fr". A second call with "fr"
        // leaves the flag alone. An empty stored value always counts as a change.
        String oldLanguage = SPSingleton.get("uni_gm_bridge", mContext).getString(PREFERENCES_KEY_GM_LANGUAGE_CODE, "");
        if (TextUtils.isEmpty(oldLanguage) || !oldLanguage.equals(language)) {
            isRefreshTokenOfChangeLanguage.set(true);
            SPSingleton.get("uni_gm_bridge", mContext).applyMode().putString(PREFERENCES_KEY_GM_LANGUAGE_CODE, language);
        }
        // I18n data is reloaded on a worker thread on every call, whether or not the code changed.
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                I18nManager.loadData(mContext, language);
            }
        });
    }

    public IPCBridgeManager getIPCManager() {
        return mIPCManager;
    }
}
