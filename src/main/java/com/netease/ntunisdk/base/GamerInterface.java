/*
 * Declares the calls a game makes on the active channel: string and int properties, channel and
 * account queries, one listener setter per kind of result, nt-prefixed requests, and lifecycle
 * hooks. ntInit is the only request handed its listener directly; the others take none. Most
 * requests return nothing, and only a few, such as ntHasNotification, ntHasPlatform and DRPF,
 * return a value.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.List;

/**
 * What the game sees of the channel framework: SdkMgr.getInst() is the main channel behind this
 * interface (always a SdkBase).
 */
public interface GamerInterface {
    // ---- props and features ----
    String getPropStr(String key);

    /**
     * The two-argument form takes a default value; getPropInt exists only in that form.
     */
    String getPropStr(String key, String defaultValue);

    void setPropStr(String key, String value);

    int getPropInt(String key, int defaultValue);

    void setPropInt(String key, int value);

    boolean hasFeature(String key);

    void setUserInfo(String key, String value);

    // ---- channel info ----
    String getChannel();

    String getAppChannel();

    String getPlatform();

    String getSDKVersion(String channel);

    String getUdid();

    String getAuthTypeName();

    String getPayChannelByPid(String pid);

    boolean hasLogin();

    boolean isBinded(String authType);

    // ---- listeners: type 1 answers on the UI thread, 0 on the caller's ----
    void setLoginListener(OnLoginDoneListener listener, int type);

    void setLogoutListener(OnLogoutDoneListener listener, int type);

    void setOrderListener(OnOrderCheckListener listener, int type);

    void setContinueListener(OnContinueListener listener, int type);

    void setExitListener(OnExitListener listener, int type);

    void setQueryFriendListener(QueryFriendListener listener, int type);

    void setQueryRankListener(QueryRankListener listener, int type);

    void setWebViewListener(OnWebViewListener listener, int type);

    void setExtendFuncListener(OnExtendFuncListener listener, int type);

    void setQRCodeListener(OnQRCodeListener listener, int type);

    void setCodeScannerListener(OnCodeScannerListener listener, int type);

    void setVerifyListener(OnVerifyListener listener, int type);

    void setOnProtocolFinishListener(OnProtocolFinishListener listener, int type);

    void setQuerySkuDetailsListener(OnQuerySkuDetailsListener listener, int type);

    void setShareListener(OnShareListener listener, int type);

    // ---- requests ----
    void ntInit(OnFinishInitListener listener);

    void ntLogin();

    void ntLogout();

    void ntOpenManager();

    void ntOpenNearby();

    void ntOpenEchoes();

    void ntSwitchAccount();

    void ntGameLoginSuccess();

    void ntUpLoadUserInfo();

    void ntGuestBind();

    void ntOpenExitView();

    void ntShowCompactView(boolean show);

    void ntOpenWebView(String url);

    void ntCloseWebView();

    void ntSetFloatBtnVisible(boolean show);

    void ntGetAnnouncementInfo();

    boolean ntHasNotification();

    void ntCheckOrder(OrderInfo order);

    void ntPresentQRCodeScanner(String title, int isScan);

    void ntVerifyMobile(int type);

    void ntCreateQRCode(String content, int width, int height, String callbackParam);

    void ntScannerQRCode(String ext);

    void ntQuerySkuDetails(String productType, List<String> productIds);

    void ntQueryFriendList();

    void ntQueryFriendListInGame();

    void ntQueryAvailablesInvitees();

    void ntQueryMyAccount();

    void ntTrackCustomEvent(String event, String data);

    void ntDisplayAchievement();

    void ntUpdateAchievement(String id, int percent);

    /**
     * Overloads resolve by Java's rules: ntExtendFunc(json) picks the one-argument form, and a
     * call with one Activity picks the Activity form rather than the varargs one, since
     * fixed-arity matches are chosen first.
     */
    void ntExtendFunc(String json);

    void ntExtendFunc(String json, Activity activity);

    /**
     * args may be empty or hold any objects; an Activity passed as an Object lands here.
     */
    void ntExtendFunc(String json, Object... args);

    boolean ntHasPlatform(String platform);

    void ntShare(ShareInfo shareInfo);

    int DRPF(String json);

    void exit();

    // ---- lifecycle ----
    void handleOnPause();

    void handleOnResume();

    void handleOnStart();

    void handleOnRestart();

    void handleOnStop();

    void handleOnNewIntent(Intent intent);

    /**
     * The result hooks take the same arguments, in the same order, as the Activity callbacks they
     * are named after.
     */
    void handleOnActivityResult(int requestCode, int resultCode, Intent data);

    void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void handleOnWindowFocusChanged(boolean hasFocus);

    void handleOnConfigurationChanged(Configuration newConfig);

    void handleOnSaveInstanceState(Bundle outState);

    void handleOnBackPressed();
}
