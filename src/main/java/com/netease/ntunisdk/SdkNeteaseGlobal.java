/*
 * Adapts the MpayOverseaApi account and payment library to the SdkBase channel interface. init
 * builds a GameConfig from game properties and creates the single MpayOverseaApi instance that
 * every later call needs; calls made before init log an error and return. Game requests (login,
 * bind, user center, pay and the extendFunc method ids) usually run checkConfig first, which
 * pushes the current language, publish area and extra info into that instance, and then hand a
 * callback object to the library. Those callbacks write results into shared SDK properties such as
 * UIN, SESSION, MINOR_STATUS and BOUND_TYPES before reporting through loginDone, logoutDone,
 * checkOrderDone or extendFuncCall. Numeric login types are translated between the library's ids,
 * unisdk auth ids and channel names, while sharing, ranking and some payments are routed to other
 * packaged channel instances held in sdkInstMap or loginSdkInstMap.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.mpay.oversea.Callback;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.CheckAutoLoginCallback;
import com.netease.mpay.oversea.FeedbackCallback;
import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.GetTicketCallback;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.MpayFeedbackResult;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.OnCPTCallback;
import com.netease.mpay.oversea.OnLVUCallback;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.PaymentRequest;
import com.netease.mpay.oversea.RefreshCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.widget.OnSpanClickListener;
import com.netease.ntunisdk.base.JfGas;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.QueryRankInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.ntglobal.GetUserTicketResult;
import com.netease.ntunisdk.modules.ntglobal.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkNeteaseGlobal extends SdkBase {
    private static final String TAG = "UniSDK netease_global";
    /**
     * Reported by getSDKVersion and getUniSDKVersion, and sent as "cv" in the sdk_ext_info JSON
     * that setSdkExtInfo builds.
     */
    private static final String VER = "3.19.1";

    private static final String GOOGLE = "google";
    private static final String CHANNEL = "netease_global";
    private static final String LINE = "line";
    private static final String FACEBOOK_SDK = "facebook_sdk";
    private static final String GOOGLE_PLAY = "google_play";
    private static final String DMM_GAMES_STORE = "dmmstore";
    private static final String MYCARD = "mycard";
    private static final String AMAZON = "amazon";
    private static final String TWITTER = "twitter";
    private static final String KAKAO = "kakao";
    /**
     * Property key for the minor status. Every login, bind, logout and birthday callback writes
     * it, and openManager, presentUserCenter and registerBirthday read it back.
     */
    private static final String MINOR_STATUS = "MINOR_STATUS";
    /**
     * The three minor status values are used only in these ways. 102 is written whenever login
     * state is cleared (login start, logout, user logout, failed auto login). 300 is the fallback
     * when the property is read. registerBirthday opens the birthday dialog only for 300 or 301.
     */
    private static final int MINOR_STATUS_UNREGISTERED = 301;
    private static final int MINOR_STATUS_DEFAULT = 300;
    private static final int MINOR_STATUS_INIT = 102;
    /**
     * checkConfig only ever switches between these two publish areas, while readOriginPublishArea
     * may also keep the raw meta-data value.
     */
    private static final int PUBLISH_AREA_GLOBAL = 1;
    private static final int PUBLISH_AREA_MIDDLE_EAST = 3;
    private static final String NT_AUTH_NAME_NAVER = "naver";
    private static final String NT_AUTH_NAME_HYDRA_EMAIL = "hydra_email";
    private static final String NT_AUTH_NAME_EPIC = "epic";
    private static final String NT_AUTH_NAME_PASSPORT = "ospassport";
    private static final String NT_AUTH_NAME_APPLE = "apple";
    private static final String NT_AUTH_NAME_HUAWEI = "huawei";
    private static final String NT_AUTH_NAME_EMAIL = "email";
    private static final String NT_AUTH_NAME_TIKTOK = "tiktok";
    private static final String NT_AUTH_NAME_DISCORD = "discord";
    private static final String NT_AUTH_NAME_ENYI_PASSPORT = "enyi_passport";
    private static final String NT_AUTH_NAME_LY_PASSPORT = "ly_passport";
    private static final String NT_AUTH_NAME_PN = "pn";
    private static final String NT_AUTH_NAME_XBOX = "xbox";
    private static final String NT_AUTH_NAME_QRCODE = "qrcode";
    private static final String MODE_HAS_LVU_DIALOG = "FEATURE_HAS_LVU_DIALOG";
    /**
     * Unisdk auth ids that getUniAuthType returns for the newer library login types; the older
     * types are mapped with literal numbers in that method.
     */
    private static final int AUTH_HYDRA_EMAIL = 32;
    private static final int AUTH_NAVER = 31;
    private static final int AUTH_EPIC = 39;
    private static final int AUTH_PASSPORT = 38;
    private static final int AUTH_APPLE = 27;
    private static final int AUTH_HUAWEI = 33;
    private static final int AUTH_EMAIL = 35;
    private static final int AUTH_TIKTOK = 34;
    private static final int AUTH_DISCORD = 37;
    private static final int AUTH_ENYI_PASSPORT = 40;
    private static final int AUTH_LY_PASSPORT = 41;
    private static final int AUTH_PN = 42;
    private static final int AUTH_XBOX = 44;
    /**
     * Static, so every instance shares it. It starts as netease_global and only a QR scan login
     * replaces it; after that, getChannel reports the scanned login_channel.
     */
    private static String sLoginChannel = CHANNEL;
    /**
     * Fallback payment routing order for checkOrder. The first of these channel instances found in
     * sdkInstMap takes the order, so amazon wins over mycard when both are packaged.
     */
    private static final String[] PAY_CHANNELS_ORDER = {AMAZON, MYCARD, GOOGLE_PLAY, DMM_GAMES_STORE};
    /**
     * Maps upper-case language codes to GameLanguage. getLanguage looks keys up exactly as the
     * LANGUAGE_CODE property spells them and falls back to EN when no key matches.
     */
    private static final Map<String, GameLanguage> LANGUAGE_MAP = new HashMap<>();
    /**
     * Public property keys that other modules read. Login and bind set both ISO codes from
     * user.region; failures and logouts clear them; updateAccountISOCode or setGameRegion may
     * later overwrite ACCOUNT_ISO_CODE.
     */
    public static final String ACCOUNT_ISO_CODE = "ACCOUNT_ISO_CODE";
    public static final String MINOR_ISO_CODE = "MINOR_ISO_CODE";
    /**
     * Keys read from extendFunc JSON. They are also extendFunc method ids that set the same flags
     * on the current GameConfig.
     */
    public static final String HIDE_REGISTER_BIRTHDAY_CLOSE_BUTTON = "hideRegisterBirthdayCloseButton";
    public static final String HIDE_LOGIN_CLOSE_BUTTON = "hideLoginCloseButton";
    public static final String AUTO_LINK_ACCOUNT = "AUTO_LINK_ACCOUNT";
    /**
     * The last LANGUAGE_CODE seen by getLanguage. It is compared ignoring case to decide whether
     * the language changed.
     */
    private String currentLanguageCode = null;
    /**
     * Package-visible current language. Only getLanguage sets it, and every GameConfig built here
     * receives it. checkConfig and handleOnWindowFocusChanged compare it with AR to drive
     * right-to-left layout.
     */
    GameLanguage currentGameLanguage;
    /**
     * Unisdk auth ids and names of the bound accounts, rebuilt by setLoginType and
     * processCurrentUser. mBoundTypeNames backs isBinded and stays null until the first user
     * arrives.
     */
    private int[] mBoundTypes = null;
    /**
     * Unisdk auth id and name of the current login type, returned by getAuthType and
     * getAuthTypeName. Only setLoginType writes them after construction.
     */
    private int mLoginType = 0;
    private String[] mBoundTypeNames = null;
    private String mLoginTypeName = "unlogin";
    /**
     * Set by setDebugMode. init is its only reader, so only the value present when init runs has
     * any effect.
     */
    private boolean debugMode = false;
    /**
     * JF_GAMEID as read at init. Later calls read the property again and copy it into mGameConfig
     * instead of using this field.
     */
    private String jfGameId = "";
    /**
     * Created once in init and null before that; every entry point checks this null to reject
     * early calls.
     */
    private MpayOverseaApi mSdkInstance;
    /**
     * The setLanguage, setFontPath and updateConfig extendFunc branches replace it with a new
     * GameConfig; other branches change it in place. Every change is pushed to the library with
     * updateConfig.
     */
    private GameConfig mGameConfig;
    /**
     * Font path chosen through setFontPath. It is null until then, and checkConfig applies it to
     * the language again on every run.
     */
    private String mCachedFontPath;
    /**
     * These three are filled from a scanned QR payload in onScanFinish.
     */
    private String qrAppChannel;
    private String qrPayChannel;
    private String qrPlatform;
    static {
        LANGUAGE_MAP.put("ZH_HANS", GameLanguage.ZH_CN);
        LANGUAGE_MAP.put("ZH_CN", GameLanguage.ZH_CN);
        LANGUAGE_MAP.put("ZH_HANT", GameLanguage.ZH_HK);
        LANGUAGE_MAP.put("ZH_HK", GameLanguage.ZH_HK);
        LANGUAGE_MAP.put("ZH_TW", GameLanguage.ZH_TW);
        LANGUAGE_MAP.put("EN", GameLanguage.EN);
        LANGUAGE_MAP.put("PT", GameLanguage.PT);
        LANGUAGE_MAP.put("RU", GameLanguage.RU);
        LANGUAGE_MAP.put("DE", GameLanguage.DE);
        LANGUAGE_MAP.put("ES", GameLanguage.ES);
        LANGUAGE_MAP.put("FR", GameLanguage.FR);
        LANGUAGE_MAP.put("HI", GameLanguage.HI);
        LANGUAGE_MAP.put("IN", GameLanguage.IN);
        LANGUAGE_MAP.put("JA", GameLanguage.JA);
        LANGUAGE_MAP.put("KO", GameLanguage.KO);
        LANGUAGE_MAP.put("TH", GameLanguage.TH);
        LANGUAGE_MAP.put("VI", GameLanguage.VI);
        LANGUAGE_MAP.put("TR", GameLanguage.TR);
        LANGUAGE_MAP.put("AR", GameLanguage.AR);
    }
    /**
     * Main MpayLoginCallback, used by login, switch account, guest login and several extendFunc
     * methods. Each outcome becomes property updates, followed by loginDone, logoutDone or
     * extendFuncCall.
     */
    private class LoginCallback implements MpayLoginCallback {
        @Override
        public void onLoginSuccess(User user) {
            // The silent-mode flag and language state are refreshed first, because the library
            // dialog that just closed may have changed them.
            updateProtocolSilentMode();
            resetGameLanguage();
            UniSdkUtils.i(TAG, String.format(Locale.US, this.getClass().getSimpleName()+"-onLoginSuccess, uid=%s, devId=%s",
                    user.uid, user.deviceId));
            // Bound types and login type appear only in the log text here; they reach properties
            // through setLoginType below.
            String session = ", boundTypes=" + Arrays.toString(user.boundTypes) + ", loginType=" + user.loginType;

            UniSdkUtils.i(TAG, "onLoginSuccess" + session);
            // All properties are written before loginDone(0), so anything loginDone triggers
            // already sees this user's UIN, SESSION and LOGIN_STAT.
            setPropStr("UIN", user.uid);
            setPropStr("SESSION", user.token);
            setPropStr("DEVICE_ID", user.deviceId);
            // setLoginType rebuilds the bound type arrays and properties, USR_NAME and the
            // security email state from this user.
            setLoginType(user);
            setPropInt("LOGIN_STAT", 1);
            setPropInt(MINOR_STATUS, user.minorStatus);
            SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, user.region);
            SdkMgr.getInst().setPropStr(ACCOUNT_ISO_CODE, user.region);
            // Adds the library device id to the sauth data under the key deviceid.
            setJFSauth("deviceid", user.deviceId, false);
            saveClientLog("func", "MpayLoginCallback.onLoginResult", "step", "loginDone",
                    "unisdk_code", "" +0, "raw_code", "onLoginSuccess", "raw_msg", String.format(Locale.US, this.getClass().getSimpleName()+"-onLoginSuccess, uid=%s, devId=%s",
                            user.uid, user.deviceId)+session);
            // Success is reported with code 0. Bind and unbind results fill the same properties
            // but report 13 through didBind.
            loginDone(0);
            // Child protection listeners hear the minor status only after the login result has
            // been reported.
            notifyCMP(user.minorStatus);
        }

        @Override
        public void onDialogFinish(User user) {
            updateProtocolSilentMode();
            UniSdkUtils.i(TAG, this.getClass().getSimpleName()+": " + user);

            resetGameLanguage();

            boolean hasBindChanged = false;
            if (user != null) {
                hasBindChanged = true;
                UniSdkUtils.i(TAG, String.format(Locale.US, this.getClass().getSimpleName()+"-onDialogFinish, thread=%d, uid=%s, devId=%s",
                        Thread.currentThread().getId(), user.uid, user.deviceId));
                setPropInt(MINOR_STATUS, user.minorStatus);
                SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, user.region);
                SdkMgr.getInst().setPropStr(ACCOUNT_ISO_CODE, user.region);

                // The minor status broadcast happens before didBind reports code 13.
                notifyCMP(user.minorStatus);
            }
            saveClientLog("func", "onDialogFinish", "step", "open_manager_done", "hasBindChanged", "" + hasBindChanged);
            didBind(user);
        }

        @Override
        public void onScanFinish(int resultCode, String content) {
            UniSdkUtils.w(TAG, "onScanFinish:"+content);
            try {
                JSONObject obj = new JSONObject(content);
                String qrAppChannel = obj.optString("app_channel");
                String qrLoginChannel = obj.optString("login_channel");
                String qrPayChannel = obj.optString("pay_channel");
                String qrPlatform = obj.optString("platform");
                String session = obj.optString("session");
                String uid = obj.optString("user_id");
                String deviceId = obj.optString("device_id");
                String region = obj.optString("region");
                // optString reads missing keys as empty strings; minor_status defaults to 102 when
                // absent.
                String nickName = obj.optString("nick_name", "");
                int minorStatus = obj.optInt("minor_status", MINOR_STATUS_INIT);
                obj.optString("bound_types", "");

                // The built user has login type 0 and an empty bound list. setLoginType therefore
                // records auth id 0, the name unlogin and an empty BOUND_TYPES.
                User user = new User(uid, session, nickName, 0, deviceId, "",
                        minorStatus, region, new int[]{}, "");
                // The scanned login_channel replaces the static channel for all later getChannel
                // calls; an absent key makes it an empty string.
                sLoginChannel = qrLoginChannel;
                SdkNeteaseGlobal.this.qrAppChannel = qrAppChannel;
                SdkNeteaseGlobal.this.qrPayChannel = qrPayChannel;
                SdkNeteaseGlobal.this.qrPlatform = qrPlatform;

                // This calls the success handler of the current object, so in a CenterCallback the
                // switch-account flag is set as well.
                onLoginSuccess(user);

            } catch (Exception e) {
                UniSdkUtils.w(TAG, "onScanFinish failed: " + e.getMessage());
            }

        }

        @Override
        public void onFailure(int errorCode, String message, int minorStatus) {
            UniSdkUtils.w(TAG, String.format(Locale.US, this.getClass().getSimpleName()+"-onFailure, code=%d, msg=%s, minor_status=%d", errorCode, message, minorStatus));

            updateProtocolSilentMode();
            resetGameLanguage();
            setPropInt("NETEASE_GLOBAL_LOGIN_CODE", errorCode);
            setPropStr("NETEASE_GLOBAL_LOGIN_MSG", message);
            setPropInt(MINOR_STATUS, minorStatus);
            // ISO codes are cleared on every failure, even for 1008, which keeps the rest of the
            // login state.
            SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, "");
            SdkMgr.getInst().setPropStr(ACCOUNT_ISO_CODE, "");
            int errorCodeInstall = 10;
            switch (errorCode) {
                // 1000 resets the login properties but, unlike the other resetting cases, keeps
                // mBoundTypes.
                case 1000:
                    errorCodeInstall = 1;
                    resetProp();
                    break;
                // 1008 is the only case that leaves both mBoundTypes and the login properties
                // untouched.
                case 1008:
                    errorCodeInstall = 14;
                    break;
                case 1011:
                    errorCodeInstall = 5;
                    mBoundTypes = null;
                    resetProp();
                    break;
                case 1012:
                    errorCodeInstall = 3;
                    mBoundTypes = null;
                    resetProp();
                    break;
                default:
                    mBoundTypes = null;
                    resetProp();
                    break;
            }
            loginDone(errorCodeInstall);
            saveClientLog("func", "MpayLoginCallback.onFailure", "step", "loginDone",
                    "unisdk_code", "" + errorCodeInstall, "raw_code", "" + errorCode,
                    "raw_msg", message, "minaStatus", "" + minorStatus);
        }

        @Override
        public void onUserLogout() {
            UniSdkUtils.i(TAG, this.getClass().getSimpleName()+"-onUserLogout");
            resetGameLanguage();
            setPropInt(MINOR_STATUS, MINOR_STATUS_INIT);
            SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, "");
            SdkMgr.getInst().setPropStr(ACCOUNT_ISO_CODE, "");
            resetProp();
            logoutDone(0);
            saveClientLog("func", "MpayLoginCallback.onUserLogout", "step", "logoutDone");
        }

        @Override
        public void onFinish(String data) {
            updateProtocolSilentMode();
            resetGameLanguage();
            //网易国际展示类回调直接通过extendFuncCall通知，不再调用对应的success接口。
            try {
                String methodId = new JSONObject(data).optString("methodId");
                // UpdateAgeInfo 不转发给游戏
                if(!"UpdateAgeInfo".equals(methodId)) {
                    extendFuncCall(data);
                    saveClientLog("func", methodId, "step", methodId+"_done");
                }
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "LoginCallback onFinish Exception:" + e.getMessage());
            }

        }
    }

    /**
     * Used for the user center, the bind center and keyed user center pages. A successful login
     * there counts as an account switch, and failures must not reach the game as login results.
     */
    private class CenterCallback extends LoginCallback {
        @Override
        public void onLoginSuccess(User user) {
            // Set before the inherited handler runs, so GLOBAL_SWITCH_ACCOUNT is already 1 when
            // loginDone(0) fires.
            setPropInt("GLOBAL_SWITCH_ACCOUNT", 1);
            super.onLoginSuccess(user);
        }

        /**
         * The empty override also skips every property reset, so a failed user center action
         * leaves the current login in place.
         */
        @Override
        public void onFailure(int errorCode, String message, int minorStatus) {
            // 用户中心的失败不通过loginDone通知
        }
    }

    /**
     * Callback for binding one third-party channel through guestBind. Success goes through didBind
     * and reports 13; failure only refreshes the silent-mode flag and tells the game nothing.
     */
    private class SingleBindCallback implements MpayBindCallback {
        @Override
        public void onBindSuccess(User user) {
            UniSdkUtils.i(TAG, this.getClass().getSimpleName()+": " + user);
            updateProtocolSilentMode();
            if (user != null) {
                UniSdkUtils.i(TAG, String.format(Locale.US, this.getClass().getSimpleName()+"-onBindSuccess, thread=%d, uid=%s, devId=%s",
                        Thread.currentThread().getId(), user.uid, user.deviceId));
            }
            didBind(user);
        }

        @Override
        public void onFailure(int errorCode, String message) {
            UniSdkUtils.w(TAG, String.format(Locale.US, this.getClass().getSimpleName()+"-onFailure, code=%d, msg=%s", errorCode, message));

            updateProtocolSilentMode();
        }

        @Override
        public void onUserLogout() {
            UniSdkUtils.i(TAG, this.getClass().getSimpleName()+"-onUserLogout");
            resetProp();
            logoutDone(0);
            saveClientLog("func", "MpayBindCallback.onUserLogout", "step", "logoutDone");
        }
    }

    /**
     * Receives unbind results from unBind. Success updates state through didBind and reports 13,
     * just as a bind does; failure is only logged locally.
     */
    private class UniUnbindCallback implements UnBindCallback {
        @Override
        public void onSuccess(User user) {
            UniSdkUtils.i(TAG, "UnBindCallback-onSuccess: " + user);
            if (user != null) {
                UniSdkUtils.i(TAG, String.format(Locale.US, "UnBindCallback-onSuccess, thread=%d, uid=%s, devId=%s",
                        Thread.currentThread().getId(), user.uid, user.deviceId));
            }
            didBind(user);
        }

        @Override
        public void onFailure(int errorCode, String message) {
            UniSdkUtils.w(TAG, String.format(Locale.US, "UnBindCallback-onFailure, code=%d, msg=%s", errorCode, message));
            saveClientLog("func", "UnBindCallback.onFailure", "step", "loginDone",
                    "raw_code", "" + errorCode, "raw_msg", message);
        }

        @Override
        public void onLogout() {
            UniSdkUtils.w(TAG, "onLogout");
            resetGameLanguage();
            resetProp();
            logoutDone(0);
            saveClientLog("func", "UnBindCallback.onUserLogout", "step", "logoutDone");
        }
    }

    /**
     * Receives library trace events; init registers it with addTraceCallback. Login-flow traces go
     * to the client log and, when a DRPF project is configured, to DRPF as well.
     */
    private class MonitorCallback implements Monitor.Callback {
        @Override
        public void onTrace(String channel, int type, JSONObject content) {
            UniSdkUtils.i(TAG, "onTrace:" + channel + ", status:" + type + ", content:" + content);
            if (content != null) {
                saveClientLog("func", "channel_login_flow", "step", "channel_login_flow",
                        "raw_info", content.toString());
            }

            // Without UNISDK_DRPF_PROJECT the event is still in the client log, but nothing is
            // sent to DRPF.
            String project = SdkMgr.getInst().getPropStr("UNISDK_DRPF_PROJECT");
            if (TextUtils.isEmpty(project)) {
                UniSdkUtils.i(TAG, "project is null");
                return;
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("project", project);
                obj.put("source", CHANNEL);

                // The channel name becomes the event type, so channel google gives unisdk_google.
                // The int type is only logged.
                obj.put("type", "unisdk_" + channel);
                obj.put("raw_info", content);
                SdkMgr.getInst().DRPF(obj.toString());
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "MonitorCallback Exception:" + e.getMessage());
            }
        }

        @Override
        public void onTraceUserAction(String channel, JSONObject content) {
            UniSdkUtils.i(TAG, "onTrace:" + channel + ", content:" + content);
            if (TextUtils.isEmpty(channel)) {
                return;
            }
            if (channel.startsWith("child_protect")) {
                if (content == null) {
                    return;
                }

                saveClientLog("func", "child_protect_netease_global", "step", "child_protect_netease_global",
                        "raw_info", content.toString());
            } else if (channel.startsWith("server-api")) {
                if (content == null) {
                    return;
                }
                //服务端API监控点统一放到step中
                saveClientLog("step", channel, "raw_info", content.toString());
            }
        }
    }
    /**
     * Reads SDK_VERSION from the child protection class by reflection and caches it in kpVersion.
     * A missing class caches an empty string and any other failure caches 1.2.0. The cache checks
     * only for null, so neither result is ever looked up again.
     */
    private String getKpVersion() {
        if (kpVersion == null) {
            try {
                Class<?> kpClz = Class.forName("com.netease.ntunisdk.SdkOverseaChildProtection");
                Field field = kpClz.getDeclaredField("SDK_VERSION");
                field.setAccessible(true);
                kpVersion = (String) field.get(null);
            } catch (ClassNotFoundException ignore) {
                kpVersion = "";
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "getKpVersion failed: " + e.getMessage());
                kpVersion = "1.2.0";
            }
        }

        return kpVersion;
    }

    private void setExtraConfig() {
        // The kp block is built only when an oversea_child_protection instance is registered. Its
        // version comes from that instance, or from reflection when the instance reports an empty
        // one.
        SdkBase kpInst = ((SdkBase) SdkMgr.getInst()).getSdkInstMap().get("oversea_child_protection");
        JSONObject json = new JSONObject();
        if (kpInst != null) {
            String kpVersion = kpInst.getSDKVersion();
            if (TextUtils.isEmpty(kpVersion)) {
                kpVersion = getKpVersion();
            }
            // kp is sent as {"kp":{"v":version,"on":flag}}, where flag is
            // ENABLE_OVERSEA_CHILD_PROTECT, or 0 when unset.
            int kpOn = SdkMgr.getInst().getPropInt("ENABLE_OVERSEA_CHILD_PROTECT", 0);
            try {
                JSONObject kpJson = new JSONObject();
                kpJson.put("v", kpVersion);
                kpJson.put("on", kpOn);
                json.put("kp", kpJson);
                // Before init has built mGameConfig, the block is computed and then discarded.
                // Without the child protection instance, the channel ext info of mGameConfig is
                // not touched at all.
                if (mGameConfig != null) {
                    mGameConfig.setChannelExtInfo(json.toString());
                }
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "setExtraConfig failed: " + e.getMessage());
            }
        }

        // Runs in every case, but it returns early while mGameConfig is null.
        setSdkExtInfo();
    }

    /**
     * Publishes cp, the SDK version, the app channel and the debug flag as the sdk_ext_info sauth
     * entry, e.g. {"cp":"a","cv":"3.19.1","app_channel":channel,"debug_mode":"0"} for a non-debug
     * config.
     */
    private void setSdkExtInfo() {
        if (mGameConfig == null) {
            return;
        }
        try {
            JSONObject josn = new JSONObject();
            josn.put("cp", "a");
            josn.put("cv", VER);  // current sdk version
            josn.put("app_channel", mGameConfig.appChannel);  // app_channel
            josn.put("debug_mode", mGameConfig.debug ? "1" : "0"); // if debug enabled
            setJFSauth("sdk_ext_info", josn.toString(), false);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "setSdkExtInfo failed: " + e.getMessage());
        }
    }

    /**
     * Set by the enableRTL extendFunc method. It keeps right-to-left layout re-applied on focus
     * even when the language is not AR.
     */
    private boolean isForceRTL = false;
    /**
     * True only when the WRITE_EXTERNAL_STORAGE property is exactly "1". init then requests sdcard
     * permission whatever ENABLE_REQUEST_SDCARD_PERMISSION says.
     */
    private boolean isNeedWriteExternalStorage = false;

    /**
     * Each callback is a single instance reused for every library call, so all logins report
     * through the same LoginCallback.
     */
    private LoginCallback mLoginCallback = new LoginCallback();
    private CenterCallback mCenterCallback = new CenterCallback();
    private SingleBindCallback mBindCallback = new SingleBindCallback();
    private UniUnbindCallback mUnbindCallback = new UniUnbindCallback();
    private MonitorCallback mMonitorCallback = new MonitorCallback();

    /**
     * Cache for getKpVersion; null means the version has not been looked up yet.
     */
    String kpVersion = null;

    /**
     * Side output of getLanguage: true only if the most recent getLanguage call saw a new language
     * code. checkConfig reads it right after its own getLanguage call.
     */
    boolean isGameLanguageChanged = false;
    /**
     * Publish area handed to GameConfig. readOriginPublishArea sets it at init, and checkConfig
     * switches it when MIDDLE_EAST_PUBLISH changes.
     */
    private int publishArea = PUBLISH_AREA_GLOBAL;
    private boolean isMiddleEastPublish = false;
    /**
     * Result of the last checkConfig run: true only on the run that saw MIDDLE_EAST_PUBLISH flip.
     * extendFunc uses it to pick the default domain of the new area.
     */
    private boolean isPublishAreaChanged = false;
    public SdkNeteaseGlobal(Context ctx) {
        super(ctx);
        // Registers this channel with the library's canary control at construction, before init
        // runs.
        MpayOverseaApi.registerCanary(CHANNEL);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "try netease init current thread:" + Thread.currentThread().getId());
        setFeature("FEATURE_HAS_GUEST", true);
        setFeature("FEATURE_HAS_GUEST_BIND", true);
        setFeature("FEATURE_HAS_SHARE", true);
        setFeature("FEATURE_NEED_UNITED_LOGIN", true);
        setFeature("FEATURE_HAS_QUERYSKUDETAILS", true);
        // achievement
        setFeature("FEATURE_HAS_ACHIEVEMENT", true);
        // 用户中心
        setFeature("FEATURE_HAS_MANAGER", true);
        setFeature("FEATURE_HAS_SWITCH_ACCOUNT", true);
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_FRIEND", true);
        setFeature("FEATURE_HAS_RANK", true);
        setFeature(MODE_HAS_LVU_DIALOG, true);
        setFeature("MODE_HAS_MCOUNT_CLIENT_LOG_INITED", true);

        // CHANNEL_ANALYSIS_HOST overrides are handed to GameConfig before this method creates any
        // config object.
        configMpayHosts();
        jfGameId = getPropStr("JF_GAMEID");
        String appId = getPropStr("APPID");
        String domain = getPropStr("DOMAIN");
        String writeExternalStorage = getPropStr("WRITE_EXTERNAL_STORAGE");
        UniSdkUtils.i(TAG, "writeExternalStorage: " + writeExternalStorage);

        // GOOGLE_PGS_V2_ENABLE is 1 only when the Play Games v2 class is on the classpath.
        setPropInt("GOOGLE_PGS_V2_ENABLE", isGoogleGamesV2Available() ? 1 : 0);
        boolean hasCustomerDomain = (!TextUtils.isEmpty(domain) && (domain.startsWith("http://") || domain.startsWith("https://")))?true:false;
        int debugModeValue = SdkMgr.getInst().getPropInt("DEBUG_MODE", 0);
        // Debug is on if setDebugMode(true) came before init, if DEBUG_MODE is 1, or if a file
        // named netease_global_debug_on exists in the app's external files directory.
        boolean debug = debugMode || (debugModeValue == 1) || new File(myCtx.getExternalFilesDir(null), "netease_global_debug_on").exists();

        isNeedWriteExternalStorage = !(writeExternalStorage == null || !writeExternalStorage.equals("1"));
        Utils.initializeCanaryControl(myCtx);

        // Order matters here. readOriginPublishArea fixes the area, then checkConfig computes
        // currentGameLanguage, which the GameConfig below needs. mSdkInstance is still null and
        // the area property was just synced, so this checkConfig only resolves the language and
        // reports no area change.
        readOriginPublishArea();
        checkConfig();
        if (!hasCustomerDomain) {
            UniSdkUtils.i(TAG, "invalid domain: " + domain + ", use default,publishArea:"+publishArea);
            // Only the default config receives the publish area; the custom-domain config uses the
            // given domain as it is.
            mGameConfig = GameConfig.genDefaultConfig(appId, getAppChannel(), currentGameLanguage, debug).setPublishArea(publishArea);
            mGameConfig.setJfGameId(jfGameId);
        } else {
            UniSdkUtils.i(TAG, "use custom domain: " + domain);
            mGameConfig = new GameConfig(appId, getAppChannel(), domain, currentGameLanguage, debug);
            mGameConfig.setJfGameId(jfGameId);
        }
        UniSdkUtils.i(TAG, "jsGameId: " + mGameConfig.jfGameId);

        // myCtx must be an Activity here. The library gets the base class device id, because this
        // class's getDeviceId override returns an empty string before login.
        mSdkInstance = new MpayOverseaApi((Activity) myCtx, SdkNeteaseGlobal.super.getDeviceId(), mGameConfig);
        mSdkInstance.addTraceCallback(mMonitorCallback);

        mSdkInstance.initMCountTracker();
        // A SCR_ORIENTATION of -1 (unset) leaves the library orientation alone.
        int orientation = getPropInt("SCR_ORIENTATION", -1);
        if (orientation != -1) {
            UniSdkUtils.i(TAG, "SCR_ORIENTATION: " + orientation);
        }
        if (orientation != -1) {
            // 游戏配置的方向转换为Activity的屏幕方向值
            int o;
            // Config values map as follows: 5 to 6, 6 to 7, 1 to 1, 2 to 0, 3 to 8 and 4 to 4. Any
            // other value, e.g. 7, yields -1 and no orientation call is made.
            switch (orientation) {
                case 5:
                    o = 6;
                    break;
                case 6:
                    o = 7;
                    break;
                case 1:
                    o = 1;
                    break;
                case 2:
                    o = 0;
                    break;
                case 3:
                    o = 8;
                    break;
                case 4:
                    o = 4;
                    break;
                default:
                    o = -1;
                    break;
            }

            if (o != -1) {
                mSdkInstance.setOrientation(o);
            }
        }

        UniSdkUtils.i(TAG, "openDebug=" + debug);
        mSdkInstance.enableDebugMode(debug);
        // With WRITE_EXTERNAL_STORAGE set to "1" the permission is requested. Otherwise only an
        // ENABLE_REQUEST_SDCARD_PERMISSION of 1 enables it, and it defaults to off.
        if (isNeedWriteExternalStorage) {
            mSdkInstance.enableRequestSdcardPermission(isNeedWriteExternalStorage);
        } else {
            int shdRequest = getPropInt("ENABLE_REQUEST_SDCARD_PERMISSION", 0);
            mSdkInstance.enableRequestSdcardPermission(!(shdRequest != 1));
        }
        // The device locale's country code is published as line_region for other modules.
        String region_code = myCtx.getResources().getConfiguration().locale.getCountry();
        SdkMgr.getInst().setPropStr("line_region", region_code);

        String skin = getPropStr("SKIN_TYPE");
        if (!TextUtils.isEmpty(skin)) {
            mSdkInstance.setSkinPath(skin);
        }

        // Once init reaches this point it always reports 0 to a non-null listener.
        saveClientLog("func", "init", "step", "onInitDone");
        if (listener != null) {
            listener.finishInit(0);
        }
    }

    /**
     * A MIDDLE_EAST_PUBLISH property of 1 forces area 3. Otherwise the area comes from the
     * com.netease.global.publish.area meta-data and the flag is written back, so later checkConfig
     * runs compare against it. A missing meta-data entry reads as 0, and 0 is used as the area as
     * it is.
     */
    private void readOriginPublishArea() {
        isMiddleEastPublish = SdkMgr.getInst().getPropInt("MIDDLE_EAST_PUBLISH", 0) == 1;
        if(!isMiddleEastPublish) {
            publishArea = getPublishArea(myCtx);
            isMiddleEastPublish = publishArea == PUBLISH_AREA_MIDDLE_EAST;
            SdkMgr.getInst().setPropInt("MIDDLE_EAST_PUBLISH", isMiddleEastPublish?1:0);
        }else{
            publishArea = PUBLISH_AREA_MIDDLE_EAST;
        }
        UniSdkUtils.i(TAG, "publishArea:"+publishArea+",isMiddleEastPublish:" + isMiddleEastPublish);
    }

    public static String getTopLevelDomain(String domain) {
        Uri uri = Uri.parse(domain);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    @Override
    protected void gameLoginSuccess() {
        UniSdkUtils.i(TAG, "gameLoginSuccess");
        updateAccountISOCode();
    }

    private void configMpayHosts() {
        String hosts = getPropStr("CHANNEL_ANALYSIS_HOST");
        UniSdkUtils.d(TAG, String.format("Enter updateMpayHosts : %s", hosts));
        GameConfig.updateMpayHosts(hosts);
    }

    @Override
    protected void doSepcialConfigVal(JSONObject json) {
        doConfigVal(json, "WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Shared end of every bind, unbind and dialog change. It copies the user into the login
     * properties as a login success does, but without the sauth device id and the child protection
     * broadcast, and reports loginDone(13). A null user changes nothing.
     */
    private void didBind(final User user) {
        if (user == null) {
            return;
        }
        final String session = "boundTypes=" + Arrays.toString(user.boundTypes);
        UniSdkUtils.i(TAG, "onBindSuccess," + session);
        setLoginType(user);
        setPropStr("UIN", user.uid);
        setPropStr("SESSION", user.token);
        setPropStr("DEVICE_ID", user.deviceId);
        setPropInt("LOGIN_STAT", 1);
        setPropInt(MINOR_STATUS, user.minorStatus);
        SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, user.region);
        SdkMgr.getInst().setPropStr(ACCOUNT_ISO_CODE, user.region);
        saveClientLog("func", "MpayLoginCallback.onDialogFinish", "step", "loginDone",
                "unisdk_code", "13", "raw_code", "onDialogFinish",
                "raw_msg", session);
        loginDone(13);

    }

    /**
     * Reads LANGUAGE_CODE, storing and using EN when it is empty, and returns the cached
     * GameLanguage when the code matches the last one ignoring case. Otherwise it looks the code
     * up in LANGUAGE_MAP (ZH_HANT gives ZH_HK, an unknown XX gives EN) and sets
     * isGameLanguageChanged for the caller. Being synchronized keeps the cache fields consistent
     * across threads.
     */
    private synchronized GameLanguage getLanguage() {
        String language = getPropStr("LANGUAGE_CODE");
        if (TextUtils.isEmpty(language)) {
            language = "EN";
            setPropStr("LANGUAGE_CODE", language);
        }
        if (language.equalsIgnoreCase(currentLanguageCode) && currentGameLanguage != null) {
            isGameLanguageChanged = false;
            return currentGameLanguage;
        }
        currentLanguageCode = language;
        GameLanguage currentLanguage = LANGUAGE_MAP.get(currentLanguageCode);
        if (currentLanguage == null) {
            currentLanguage = GameLanguage.EN;
        }

        currentGameLanguage = currentLanguage;
        isGameLanguageChanged = true;
        UniSdkUtils.i(TAG, "currentLanguage:" + currentLanguage.getLanguage());
        return currentLanguage;
    }

    @Override
    public void switchAccount() {
        UniSdkUtils.i(TAG, "switchAccount");
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }
        try {
            mSdkInstance.presentAccountSwitch(mLoginCallback);
            saveClientLog("func", "switchAccount", "step", "switchAccount_start");
        } catch (Exception e) {
            UniSdkUtils.w(TAG, e.getMessage());
        }
    }

    @Override
    public void setDebugMode(boolean bDebug) {
        // 网易国际的debug模式只能在init中，在onCreate或者更早的地方开启
        UniSdkUtils.i(TAG, "setDebugMode to " + bDebug);
        debugMode = bDebug;
    }

    @Override
    public String getLoginSession() {
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return "not_login";
        }

        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }


    @Override
    public String getDeviceId() {
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return "";
        }

        if (hasLogin()) {
            return getPropStr("DEVICE_ID");
        } else {
            return "";
        }
    }

    @Override
    public String getLoginUid() {
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return "";
        }

        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }
    }

    @Override
    public void checkOrder(final OrderInfo order) {
        final SdkNeteaseGlobal ins = this;
        UniSdkUtils.i(TAG, "checkOrder: " + OrderInfo.obj2Json(order));
        String channelName = order.getOrderChannel();
        if (sdkInstMap.containsKey(channelName)) {
            UniSdkUtils.i(TAG, channelName + " checkOrder");
            order.setOrderChannel(channelName);
            sdkInstMap.get(channelName).checkOrder(order);
            return;
        }
        for(String payChannel:PAY_CHANNELS_ORDER){
            if (sdkInstMap.containsKey(payChannel)) {
                UniSdkUtils.i(TAG, payChannel + " checkOrder");
                order.setOrderChannel(payChannel);
                sdkInstMap.get(payChannel).checkOrder(order);
                return;
            }
        }
        // With no channel instance and no library instance, the order is dropped without
        // checkOrderDone.
        if (mSdkInstance == null) {
            return;
        }
        UniSdkUtils.i(TAG, "netease_global payment-wall");
        PaymentRequest.Builder builder = new PaymentRequest.Builder();
        builder.setCurrency(order.getOrderCurrency());
        builder.setGoodsCount(order.getCount());
        builder.setGoodsID(order.getProductId());
        builder.setGoodsName(order.getProductName());
        builder.setOrderID(order.getOrderId());
        // The price sent is the unit price times the count, e.g. 4.99 with count 2 gives 9.98.
        builder.setPrice(order.getProductCurrentPrice() * order.getCount());
        builder.setOrderInfo(OrderInfo.obj2Json(order));
        // USE_BOACOMPRA_PAYMENT selects library pay method 6.
        if (hasFeature("USE_BOACOMPRA_PAYMENT")) {
            builder.setPayMethod(6);
        }
        PaymentCallback paymentCallback = new PaymentCallback() {
            @Override
            public void onPaymentFinish(int result) {
                UniSdkUtils.i(TAG, "onPaymentFinish: " + result);
                switch (result) {
                    case 2000:
                        order.setOrderStatus(2);
                        break;
                    case 2002:
                        order.setOrderStatus(11);
                        break;
                    default:
                        order.setOrderStatus(3);
                        order.setOrderErrReason("" + result);
                        break;
                }

                saveClientLog("func", "PaymentCallback.onPaymentFinish", "step", "checkOrderDone",
                        "unisdk_code", "" + order.getOrderStatus(), "raw_code", "" + result);
                ins.checkOrderDone(order);
            }
        };
        // A pay call that throws is only logged at debug level, and the order then gets no
        // checkOrderDone.
        try {
            mSdkInstance.pay(builder.build(), paymentCallback);
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "checkOrder failed: " + e.getMessage());
        }
    }

    @Override
    public void login() {
        UniSdkUtils.i(TAG, "login");
        setPropInt(MINOR_STATUS, MINOR_STATUS_INIT);
        SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, "");
        SdkMgr.getInst().setPropStr(ACCOUNT_ISO_CODE, "");
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }

        try {
            // First asks the framework to refresh its protocol config, then passes the country
            // from the JF_AIM_INFO JSON to the library. When that property is empty or not JSON,
            // the parse throws and only the IP region step is skipped.
            JSONObject obj = new JSONObject();
            obj.put("methodId", "updateProtocolConfig");
            SdkMgr.getInst().ntExtendFunc(obj.toString());

            String ipRegionFromGt = SdkMgr.getInst().getPropStr("JF_AIM_INFO");
            String currentIpCountry = new JSONObject(ipRegionFromGt).optString("country");
            mSdkInstance.setIpRegion(currentIpCountry);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "login Exception:" + e.getMessage());
        }
        // checkConfig runs after the protocol step, so language, area and extra info are current
        // before any dialog opens.
        checkConfig();
        try {
            String newJfGameId = getPropStr("JF_GAMEID");
            if (mGameConfig != null) {
                mGameConfig.setJfGameId(newJfGameId);
            }
            String qrAcceptPlatform = SdkMgr.getInst().getPropStr("QRCODE_ACCEPT_PLATFORM", "");
            String qrExtInfo = SdkMgr.getInst().getPropStr("QRCODE_EXT_INFO", "");
            // AUTO_LINK_ACCOUNT defaults to 1. Here only the value 1 enables linking, whereas
            // openManager treats any non-zero value as enabled, so 2 behaves differently in the
            // two places.
            boolean shouldAutoLink = getPropInt(AUTO_LINK_ACCOUNT, 1) == 1;
            UniSdkUtils.i(TAG, "AUTO_LINK_ACCOUNT:" + shouldAutoLink);
            mSdkInstance.setDmmGamesParams(SdkMgr.getInst().getPropStr("DMM_GAMES_STORE_API_KEY"));
            mSdkInstance.setAcceptLinkAccount(shouldAutoLink);
            mSdkInstance.setQrParams(qrAcceptPlatform, qrExtInfo);
            String bg = SdkMgr.getInst().getPropStr("UNISDK_LOGIN_BACKGROUND","");
            UniSdkUtils.i(TAG, "UNISDK_LOGIN_BACKGROUND:" + bg);
            mSdkInstance.setSDKBackground(bg);
            // LOGIN_TYPE selects the flow: 1 is auto login if the library allows it, 2 is a direct
            // channel login by AUTH_CHANNEL, 3 is a migrate code, 4 is a new guest and 0 is the
            // standard dialog. Other values start nothing, and no callback follows.
            int loginType = getPropInt("LOGIN_TYPE", 0);
            switch (loginType) {
                case 1:
                    mSdkInstance.shouldAutoLogin(new CheckAutoLoginCallback() {
                        @Override
                        public void shouldAutoLogin(boolean result) {
                            UniSdkUtils.i(TAG, "shouldAutoLogin: " + result);
                            // A false answer is reported as failure -1 and an exception as failure
                            // 1005; onFailure turns both into unisdk code 10.
                            if (result) {
                                try {
                                    mSdkInstance.autoLogin(mLoginCallback);
                                } catch (Exception e) {
                                    UniSdkUtils.w(TAG, "autoLogin failed: " + e.getMessage());
                                    mLoginCallback.onFailure(1005, e.getMessage(), MINOR_STATUS_INIT);
                                }
                            } else {
                                mLoginCallback.onFailure(-1, "shouldAutoLogin=false", MINOR_STATUS_INIT);
                            }
                        }
                    });
                    break;
                case 2:
                    // The channel comes from the AUTH_CHANNEL property. Only a google or native
                    // channel is checked for a packaged google instance; every other type passes.
                    // When the check rejects a channel, the game receives no callback.
                    int channel = getMpayLoginType("");
                    if (is3rdLibValid(channel)) {
                        mSdkInstance.channelLogin(channel, mLoginCallback);
                    } else {
                        UniSdkUtils.w(TAG, "library not support this channel login type");
                    }
                    break;
                case 3:
                    mSdkInstance.migrateCodeLogin(mLoginCallback);
                    break;
                case 4:
                    mSdkInstance.loginNewGuest(mLoginCallback);
                    break;
                case 0:
                    mSdkInstance.login(mLoginCallback);
                    break;
                default:
                    break;
            }
            saveClientLog("func", "login", "step", "login_start", "loginType", "" + loginType);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "login failed: " + e.getMessage());
        }
    }

    @Override
    public void guestBind() {
        UniSdkUtils.i(TAG, "bind guest");

        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }
        int bindType = getPropInt("BIND_TYPE", 0);
        try {
            if (bindType == 0) {
                mSdkInstance.openBindCenter(mCenterCallback);
            } else {
                int channel = getMpayLoginType("");
                if (is3rdLibValid(channel)) {
                    mSdkInstance.bind(channel, mBindCallback);
                } else {
                    UniSdkUtils.w(TAG, "library not support this channel bind type");
                }

            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "guestBind failed: " + e.getMessage());
        }
    }

    /**
     * Unbinds the channel named by the AUTH_CHANNEL property, which defaults to guest (type 1)
     * when unset. The outcome arrives in UniUnbindCallback.
     */
    private void unBind() {
        UniSdkUtils.i(TAG, "unBind");
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }
        int channel = getMpayLoginType("");
        try {
            mSdkInstance.unBind(channel, mUnbindCallback);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "unBind failed: " + e.getMessage());
        }
    }

    @Override
    public boolean isBinded(String authType) {
        return hasAuthTypeName(authType);
    }

    @Override
    public void openManager() {
        UniSdkUtils.i(TAG, "user center");
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }

        checkConfig();
        try {
            String newJfGameId = getPropStr("JF_GAMEID");
            if (mGameConfig != null) {
                mGameConfig.setJfGameId(newJfGameId);
            }
            String aasHostIdRegion = SdkMgr.getInst().getPropStr("AAS_HOSTID_REGION","");
            mSdkInstance.setAASHostRegion(aasHostIdRegion);
            boolean shouldAutoLink = getPropInt(AUTO_LINK_ACCOUNT, 1) != 0;
            UniSdkUtils.i(TAG, "AUTO_LINK_ACCOUNT:" + shouldAutoLink);
            mSdkInstance.setAcceptLinkAccount(shouldAutoLink);

            int minorStatus = SdkMgr.getInst().getPropInt(MINOR_STATUS, MINOR_STATUS_DEFAULT);
            mSdkInstance.updateMinorStatus(minorStatus);
            mSdkInstance.openUserCenter(mCenterCallback);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "openManager failed: " + e.getMessage());
        }
        saveClientLog("func", "openManager", "step", "open_manager_start");
    }


    /**
     * Runs before most library calls to bring the library in line with properties the game may
     * have changed. It detects a MIDDLE_EAST_PUBLISH flip, resolves the language and font again,
     * switches right-to-left handling on a language change, refreshes extra info, pushes any area
     * change and sets the GAS url. A throwable stops the remaining steps and is only logged.
     */
    private void checkConfig(){
        boolean isNewMiddleEastPublish = SdkMgr.getInst().getPropInt("MIDDLE_EAST_PUBLISH", 0) == 1;
        // For example, with the cached flag false and the property at 1, the area becomes 3 and
        // isPublishAreaChanged is true for this run only. The next run with the same property sets
        // it back to false.
        if(isNewMiddleEastPublish != isMiddleEastPublish){
            isPublishAreaChanged = true;
            isMiddleEastPublish = isNewMiddleEastPublish;
            publishArea = isMiddleEastPublish? PUBLISH_AREA_MIDDLE_EAST : PUBLISH_AREA_GLOBAL;
        }else{
            isPublishAreaChanged = false;
        }
        UniSdkUtils.i(TAG, "publishArea:"+publishArea+",isMiddleEastPublish:" + isMiddleEastPublish+",isPublishAreaChanged:"+ isPublishAreaChanged);
        try {
            // The previous language is kept so that moving away from AR can undo right-to-left
            // layout. The local name shadows the field, which getLanguage updates.
            GameLanguage gameLanguage = currentGameLanguage;
            GameLanguage currentGameLanguage = getLanguage();
            // The cached font path is applied again because getLanguage may hand back a different
            // GameLanguage value.
            currentGameLanguage.setFontPath(mCachedFontPath);
            if(mSdkInstance!=null)
                mSdkInstance.setLanguage(currentGameLanguage);
            // Right-to-left changes run only when getLanguage reported a new code. Switching to AR
            // turns ENABLE_RTL on and any other new language turns it off; layout is reset only
            // when leaving AR.
            if(isGameLanguageChanged){
                if (GameLanguage.AR == currentGameLanguage) {
                    if(mSdkInstance!=null)
                        mSdkInstance.changeGameLanguage((Activity) myCtx);
                    SdkMgr.getInst().setPropInt("ENABLE_RTL", 1);
                } else {
                    if(GameLanguage.AR == gameLanguage){
                        if(mSdkInstance!=null)
                            mSdkInstance.resetGameLanguage((Activity) myCtx);
                    }

                    SdkMgr.getInst().setPropInt("ENABLE_RTL", 0);
                }
            }
            setExtraConfig();
            // An area change is written into mGameConfig and pushed with updateConfig. Without a
            // change, updateConfig is left to the callers.
            if(isPublishAreaChanged) {
                if (mGameConfig != null) {
                    mGameConfig.setPublishArea(publishArea);
                }
                if(mSdkInstance!=null)
                    mSdkInstance.updateConfig(mGameConfig);
            }
            setGasEnv();
        } catch (Throwable th) {
            UniSdkUtils.w(TAG, "checkConfig failed: " + th.getMessage());
        }
    }

    @Override
    public void handleOnWindowFocusChanged(boolean hasFocus) {
        super.handleOnWindowFocusChanged(hasFocus);
        if (hasFocus && (GameLanguage.AR == currentGameLanguage || isForceRTL)) {
            if(mSdkInstance!=null)
                mSdkInstance.changeGameLanguage((Activity) myCtx);
        }
    }

    /**
     * Runs at the start of login and logout callbacks. For any language other than AR, the
     * library's language override on the activity is reset; AR keeps its right-to-left state. It
     * also refreshes the language cache through getLanguage.
     */
    private void resetGameLanguage(){
        try {
            GameLanguage currentGameLanguage = getLanguage();
            if (GameLanguage.AR != currentGameLanguage) {
                if(mSdkInstance!=null)
                    mSdkInstance.resetGameLanguage((Activity) myCtx);
            }
        } catch (Throwable th) {
            UniSdkUtils.w(TAG, "resetGameLanguage failed: " + th.getMessage());
        }
    }

    @Override
    public void logout() {
        UniSdkUtils.i(TAG, "logout");
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }

        mSdkInstance.logout();
        setPropInt(MINOR_STATUS, MINOR_STATUS_INIT);
        SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, "");
        SdkMgr.getInst().setPropStr(ACCOUNT_ISO_CODE, "");
        resetCommonProp();
        logoutDone(0);
        saveClientLog("func", "logout", "step", "logoutDone");

    }

    @Override
    public String getChannel() {
        return sLoginChannel;
    }

    @Override
    public void upLoadUserInfo() {
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "SDK not init.");
            return;
        }

        UniSdkUtils.i(TAG, "call upLoadUserInfo...");
        HashMap<String, String> roleInfo = new HashMap<String, String>();

        roleInfo.put("role_id", getPropStr("USERINFO_UID"));
        roleInfo.put("nickname", getPropStr("USERINFO_NAME"));
        roleInfo.put("grade", getPropStr("USERINFO_GRADE"));

        roleInfo.put("host_id", getPropStr("USERINFO_HOSTID"));
        roleInfo.put("host_name", getPropStr("USERINFO_HOSTNAME"));

        roleInfo.put("type_id", getPropStr("USERINFO_ROLE_TYPE_ID"));
        roleInfo.put("type_name", getPropStr("USERINFO_ROLE_TYPE_NAME"));

        roleInfo.put("menpai_id", getPropStr("USERINFO_MENPAI_ID"));
        roleInfo.put("menpai_name", getPropStr("USERINFO_MENPAI_NAME"));

        roleInfo.put("capability", getPropStr("USERINFO_CAPABILITY"));
        roleInfo.put("vip", getPropStr("USERINFO_VIP"));

        roleInfo.put("gang_id", getPropStr("USERINFO_GANG_ID"));
        roleInfo.put("gang_name", getPropStr("USERINFO_ORG"));

        roleInfo.put("region_id", getPropStr("region_id"));
        roleInfo.put("region_name", getPropStr("region_name"));

        mSdkInstance.syncRoleInfo(getLoginUid(), roleInfo);
        UniSdkUtils.i(TAG, "upLoadUserInfo roleInfo:" + roleInfo);
        saveClientLog("func", "upLoadUserInfo", "step", "uploadUserInfo_start");
    }
    @Override
    public int getAuthType() {
        return mLoginType;
    }
    @Override
    public String getAuthTypeName() {
        return mLoginTypeName;
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    public String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void extendFunc(String s, Object... objects) {
        UniSdkUtils.i(TAG, "extendFunc: " + s);

        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "sdk not init successfully");
            return;
        }
        try {
            JSONObject json = new JSONObject(s);
            String methodId = json.optString("methodId");
            if ("updateActivity".equalsIgnoreCase(methodId)) {
                if (objects != null && objects.length >= 1 && objects[0] instanceof Activity) {
                    UniSdkUtils.i(TAG, "updateActivity:"+objects[0]);
                    mSdkInstance.updateActivity((Activity) objects[0]);
                }
            }
        } catch (Throwable th) {
            UniSdkUtils.w(TAG, "extendFunc failed: " + th.getMessage());
        }
    }

    @Override
    public void extendFunc(String s) {
        UniSdkUtils.i(TAG, "extendFunc: " + s);
        if (mSdkInstance == null) {
            UniSdkUtils.e(TAG, "sdk not init successfully");
            return;
        }
        // Every branch below relies on mGameConfig, which init creates together with mSdkInstance.
        if(mGameConfig == null){
            UniSdkUtils.e(TAG, "extendFunc: game config not init");
            return;
        }
        try {
            final JSONObject json = new JSONObject(s);
            String methodId = json.optString("methodId");
            // setLanguage and setFontPath rebuild the whole GameConfig, so the new language object
            // goes into the config as well as onto the library.
            if ("setLanguage".equalsIgnoreCase(methodId) || "setFontPath".equalsIgnoreCase(methodId)) {
                checkConfig();
                // A missing path counts as system and clears the cache. A value with a slash or
                // starting with assets is used as it is; a bare name gets assets/ prepended, e.g.
                // font.ttf becomes assets/font.ttf. An explicit empty path keeps the cached one.
                String fontPath = json.optString("path", "system");

                if (!TextUtils.isEmpty(fontPath)) {
                    if (fontPath.equalsIgnoreCase("system")) {
                        mCachedFontPath = "";
                    } else if (fontPath.contains("/") || fontPath.startsWith("assets")) {
                        mCachedFontPath = fontPath;
                    } else {
                        mCachedFontPath = "assets/" + fontPath;
                    }
                    UniSdkUtils.e(TAG, "fontPath:" + mCachedFontPath);
                    currentGameLanguage.setFontPath(mCachedFontPath);
                } else {
                    if(!TextUtils.isEmpty(mCachedFontPath)) {
                        currentGameLanguage.setFontPath(mCachedFontPath);
                    }
                }
                // Each field falls back to the current config. The host instead falls back to the
                // default domain of the new area when the checkConfig just run saw the area
                // change, so a switch to area 3 drops the old host.
                final String gameId = json.optString("gameId", mGameConfig.gameId);
                String host = json.optString("host", isPublishAreaChanged? GameConfig.getDefaultDomain(publishArea):mGameConfig.host);
                String appChannel = json.optString("appChannel", mGameConfig.appChannel);
                boolean debug = json.optBoolean("debug", mGameConfig.debug);
                // The close button flags can only be switched on here: if either the JSON or the
                // current config says true, they stay true.
                boolean hidden_close_button = json.optBoolean(HIDE_LOGIN_CLOSE_BUTTON, false) || mGameConfig.isHiddenCloseBtn();
                boolean hidden_register_close_button = json.optBoolean(HIDE_REGISTER_BIRTHDAY_CLOSE_BUTTON, false) || mGameConfig.isHiddenRegisterBirthdayCloseBtn();
                String oldJfGameId = getPropStr("JF_GAMEID");

                // forbidChannels and the JF game id are carried over by hand because the new
                // GameConfig starts without them.
                Set<Integer> forbidSet = mGameConfig.forbidChannels;
                mGameConfig = new GameConfig(gameId, appChannel, host, currentGameLanguage, debug);
                mGameConfig.forbidChannels = forbidSet;
                mGameConfig.setJfGameId(oldJfGameId);
                mGameConfig.setHiddenCloseBtn(hidden_close_button);
                mGameConfig.setHiddenRegisterBirthdayCloseBtn(hidden_register_close_button);
                UniSdkUtils.i(TAG, "hidden_close_button: " + hidden_close_button);
                UniSdkUtils.i(TAG, "hideRegisterBirthdayCloseButton: " + hidden_register_close_button);
                setExtraConfig();
                mSdkInstance.setLanguage(currentGameLanguage);

                mSdkInstance.updateConfig(mGameConfig);
            } else if ("enableRequestSdcardPermission".equalsIgnoreCase(methodId)) {
                int shdRequest = getPropInt("ENABLE_REQUEST_SDCARD_PERMISSION", 1);
                mSdkInstance.enableRequestSdcardPermission(!(shdRequest != 1));
            } else if ("enableRTL".equalsIgnoreCase(methodId)) {
                // checkConfig runs before the flag is read, so its own ENABLE_RTL update cannot
                // overwrite the value set below.
                checkConfig();
                isForceRTL = json.optBoolean("enabled", false);
                SdkMgr.getInst().setPropInt("ENABLE_RTL", isForceRTL ? 1:0);
                mSdkInstance.setRLTLayout(isForceRTL);
                mSdkInstance.changeGameLanguage((Activity) myCtx);
            } else if ("setSpwd".equalsIgnoreCase(methodId)) {
                checkConfig();
                mSdkInstance.setSecondPwd(mLoginCallback);
            } else if ("updateUserProfile".equalsIgnoreCase(methodId)) {
                checkConfig();
                mSdkInstance.updateAgeInfo(mLoginCallback);
            }else if ("showProtocolInLogin".equalsIgnoreCase(methodId)) {
                UniSdkUtils.i(TAG,"showProtocolInLogin");
                // Reads the account ISO code again from UNISDK_LOGIN_JSON; nothing is sent back to
                // the game.
                updateAccountISOCode();
            } else if ("generateMigrateCode".equalsIgnoreCase(methodId)) {
                checkConfig();
                // The migrate code result only reaches the log; this callback reports nothing to
                // the game.
                mSdkInstance.generateMigrateCode(new MpayLoginCallback() {
                    @Override
                    public void onFinish(String result) {
                        UniSdkUtils.i(TAG,"generateMigrateCode-onFinish: "+result);
                    }
                    @Override
                    public void onLoginSuccess(User user) {
                        UniSdkUtils.i(TAG,"generateMigrateCode-onLoginSuccess: "+user);
                    }
                    @Override
                    public void onFailure(int errorCode, String message, int minorStatus) {
                        UniSdkUtils.e(TAG,"generateMigrateCode-onFailure: "+errorCode+"/"+message);
                    }
                    @Override
                    public void onUserLogout() {
                        UniSdkUtils.i(TAG,"generateMigrateCode-onUserLogout");
                    }
                    @Override
                    public void onDialogFinish(User user) {
                        UniSdkUtils.i(TAG,"generateMigrateCode-onDialogFinish: "+user);
                    }
                    @Override
                    public void onScanFinish(int result, String content) {
                        UniSdkUtils.i(TAG,"generateMigrateCode-onScanFinish");
                    }
                });
            }else if ("getSupportLoginChannels".equalsIgnoreCase(methodId)
                    || "getAllLoginTypes".equalsIgnoreCase(methodId)) {
                checkConfig();
                // The library's channel ids become unisdk names, e.g. {1,3} gives [guest, google];
                // ids with no name become unlogin.
                mSdkInstance.getSupportChannels(new Callback<TreeSet<Integer>>() {
                    @Override
                    public void onFinish(TreeSet<Integer> result) {
                        UniSdkUtils.i(TAG, "getSupportLoginChannels: " + result);
                        try {
                            JSONArray loginChannels = new JSONArray();
                            for (int i : result) {
                                loginChannels.put(getUniAuthTypeName(i));
                            }
                            json.putOpt("result", loginChannels);
                            extendFuncCall(json.toString());
                        } catch (Exception e) {
                            UniSdkUtils.w(TAG, "getSupportLoginChannels failed: " + e.getMessage());
                        }
                    }
                });
            } else if ("getThirdPartyCredentials".equalsIgnoreCase(methodId)) {
                checkConfig();
                getThirdPartyCredentials(json);
            } else if ("isThirdPartyAuthValid".equalsIgnoreCase(methodId)) {
                checkConfig();
                isThirdPartyAuthValid(json);
            } else if ("guestBind".equals(methodId)) {
                checkConfig();
                guestBind();
            } else if ("guestLogin".equals(methodId)) {
                checkConfig();
                // CLEAR_GUEST_WHEN_LOGOUT 1 always creates a new guest. Otherwise a channel login
                // runs with type 1, which getMpayLoginType assigns to guest.
                int newGuestWhenLogout = getPropInt("CLEAR_GUEST_WHEN_LOGOUT", 0);
                if (newGuestWhenLogout == 1) {
                    mSdkInstance.loginNewGuest(mLoginCallback);
                } else {
                    mSdkInstance.channelLogin(1,mLoginCallback);
                }
            } else if ("unBind".equals(methodId) || "guestUnbind".equals(methodId)) {
                checkConfig();
                unBind();
            } else if ("shouldAutoLogin".equals(methodId)) {
                checkConfig();
                mSdkInstance.shouldAutoLogin(new CheckAutoLoginCallback() {
                    @Override
                    public void shouldAutoLogin(boolean result) {
                        UniSdkUtils.i(TAG, "shouldAutoLogin: " + result);
                        try {
                            json.putOpt("result", result);
                            extendFuncCall(json.toString());
                        } catch (Exception e) {
                            UniSdkUtils.w(TAG, "shouldAutoLogin Exception:" + e.getMessage());
                        }
                    }
                });
            } else if ("getLastLoginType".equals(methodId)) {
                checkConfig();
                // The last login type is returned as a unisdk name and logged with its raw value,
                // e.g. 4 gives facebook.
                int lastLoginType = mSdkInstance.getLastLoginType();
                try {
                    String channelName = getUniAuthTypeName(lastLoginType);
                    json.putOpt("result", channelName);
                    extendFuncCall(json.toString());
                    JSONObject rawObj = new JSONObject();
                    rawObj.put("lastTypeValue", lastLoginType);
                    rawObj.put("lastTypeName", channelName);
                    saveClientLog("func", "getLastLoginType", "step", "getLastLoginTypeDone", "rawInfo", rawObj.toString());
                } catch (Exception e) {
                    UniSdkUtils.w(TAG, "getLastLoginType failed: " + e.getMessage());
                }
            } else if ("openFeedback".equals(methodId)) {
                checkConfig();
                // Both feedback success and failure answer with the request JSON plus result true
                // or false.
                mSdkInstance.openFeedback(new FeedbackCallback() {
                    @Override
                    public void onSuccess() {
                        UniSdkUtils.i(TAG, "onSuccess");
                        try {
                            json.putOpt("result", true);
                            extendFuncCall(json.toString());
                        } catch (Exception e) {
                            UniSdkUtils.w(TAG, "openFeedback onSuccess Exception:" + e.getMessage());
                        }
                    }            @Override
                    public void onFailure() {
                        UniSdkUtils.e(TAG, "onFailure");
                        try {
                            json.putOpt("result", false);
                            extendFuncCall(json.toString());
                        } catch (Exception e) {
                            UniSdkUtils.w(TAG, "openFeedback failed: " + e.getMessage());
                        }
                    }
                });
            } else if ("uploadEmail".equals(methodId)) {
                checkConfig();
                // The upload runs in an AsyncTask because uploadEmail returns its result directly;
                // the answer is posted back when it completes.
                new UploadEmailTask(this).execute(json);
            } else if ("loginNewGuest".equals(methodId)) {
                checkConfig();
                mSdkInstance.loginNewGuest(mLoginCallback);
            } else if ("setSkin".equals(methodId)) {
                checkConfig();
                // A missing path falls back to SKIN_TYPE; an empty result leaves the skin
                // unchanged.
                String skinPath = json.optString("path", getPropStr("SKIN_TYPE"));
                UniSdkUtils.i(TAG, "set skin: " + skinPath);
                if (!TextUtils.isEmpty(skinPath)) {
                    mSdkInstance.setSkinPath(skinPath);
                }
            } else if ("enablePermissionRetry".equals(methodId)) {
                checkConfig();
                boolean shouldRetry = json.optBoolean("shouldRetry");
                mSdkInstance.enablePermissionRetry(shouldRetry);
            } else if ("enableSaveImageData".equals(methodId)) {
                checkConfig();
                boolean enable = json.optBoolean("enable");
                mSdkInstance.enableSaveImageData(enable);
            } else if ("getCurrentUser".equals(methodId)) {
                checkConfig();
                // Answers with the library's current user, or result false when there is none.
                User user = mSdkInstance.getCurrentUser();
                processCurrentUser(user, json);
            } else if ("presentUserCenter".equals(methodId) ||  "presentUserCenterDynamicEntry".equals(methodId)) {
                checkConfig();
                // An empty key opens the full user center through openManager.
                String key = json.optString("key");
                presentUserCenter(key);
            } else if ("setGameRegion".equals(methodId)) {
                checkConfig();
                // The region is set on the library and mirrored in ACCOUNT_ISO_CODE; an absent
                // isoCode writes an empty string to both.
                String region = json.optString("isoCode");
                mSdkInstance.setGameRegionISOCode(region);
                SdkMgr.getInst().setPropStr(ACCOUNT_ISO_CODE, region);
            } else if ("refreshUser".equals(methodId)) {
                checkConfig();
                // A refresh answers the same way as getCurrentUser, treating failure as a null
                // user. A refreshed user also triggers a minor status broadcast. A logout reported
                // here resets the common properties and reports logoutDone(0).
                mSdkInstance.refresh(new RefreshCallback() {
                    @Override
                    public void onSuccess(User result) {
                        UniSdkUtils.i(TAG, this.getClass().getSimpleName()+"-onSuccess");
                        processCurrentUser(result, json);
                        if(result != null) {
                            notifyCMP(result.minorStatus);
                        }
                    }

                    @Override
                    public void onFailure() {
                        UniSdkUtils.w(TAG, this.getClass().getSimpleName()+"-onFailure");
                        processCurrentUser(null, json);
                    }

                    @Override
                    public void onLogout() {
                        UniSdkUtils.i(TAG, this.getClass().getSimpleName() + "-onLogout");
                        resetCommonProp();
                        logoutDone(0);
                        saveClientLog("func", "RefreshCallback.onUserLogout", "step", "logoutDone");
                    }
                });
            } else if ("updateConfig".equals(methodId)) {
                // Defaults are read before checkConfig runs, so the default host uses
                // isPublishAreaChanged from the previous checkConfig call, not from this one.
                final String gameId = json.optString("gameId", mGameConfig.gameId);
                String host = json.optString("host", isPublishAreaChanged? GameConfig.getDefaultDomain(publishArea) : mGameConfig.host);
                String appChannel = json.optString("appChannel", mGameConfig.appChannel);
                boolean debug = json.optBoolean("debug", mGameConfig.debug);
                boolean hidden_close_button = json.optBoolean(HIDE_LOGIN_CLOSE_BUTTON, false) || mGameConfig.isHiddenCloseBtn();
                String oldJfGameId = getPropStr("JF_GAMEID");

                Set<Integer> forbidSet = mGameConfig.forbidChannels;
                checkConfig();
                // The rebuild uses the language resolved by the checkConfig call just before it.
                mGameConfig = new GameConfig(gameId, appChannel, host, currentGameLanguage, debug);
                mGameConfig.forbidChannels = forbidSet;
                mGameConfig.setJfGameId(oldJfGameId);
                mGameConfig.setHiddenCloseBtn(hidden_close_button);
                setExtraConfig();
                UniSdkUtils.i(TAG, "hide_login_close_button: " + hidden_close_button);
                UniSdkUtils.i(TAG, "host: " + host);
                mSdkInstance.setLanguage(currentGameLanguage);
                mSdkInstance.updateConfig(mGameConfig);
            } else if ("setForbidChannels".equals(methodId)) {
                // Channel names are read from channels, or from FORBID_CHANNELS when channels is
                // absent or empty. With neither, the call returns without updating anything.
                JSONArray channels = json.optJSONArray("channels");
                if (channels == null || channels.length() == 0) {
                    //兼容老版本传参FORBID_CHANNELS
                    channels = json.optJSONArray("FORBID_CHANNELS");
                    if (channels == null || channels.length() == 0) {
                        UniSdkUtils.w(TAG, "please pass channels");
                        return;
                    }
                }
                List<Integer> forbids = new ArrayList<Integer>();
                for (int i = 0; i != channels.length(); ++i) {
                    String channel = channels.optString(i);
                    // Empty names are skipped because getMpayLoginType would replace them with
                    // AUTH_CHANNEL; unknown names still add type 0.
                    if (!TextUtils.isEmpty(channel)) {
                        int loginType = getMpayLoginType(channel);
                        forbids.add(loginType);
                        UniSdkUtils.i(TAG, "" + loginType + ":" + channel);
                    }
                }
                if (forbids.isEmpty()) {
                    UniSdkUtils.w(TAG, "setForbidChannels: no valid channel");
                    return;
                }
                // Types are sorted before use, e.g. [facebook, google] gives [3, 4]. The current
                // config is changed in place rather than rebuilt, and checkConfig is not run.
                Integer[] forbidArray = forbids.toArray(new Integer[0]);
                Arrays.sort(forbidArray);
                UniSdkUtils.i(TAG, "" + Arrays.toString(forbidArray));
                String newJfGameId = getPropStr("JF_GAMEID");
                mGameConfig.setJfGameId(newJfGameId);
                mGameConfig.setForbidChannels(forbidArray);
                setExtraConfig();
                mSdkInstance.updateConfig(mGameConfig);
            } else if ("setSoundVolume".equals(methodId)) {
                // The volume is parsed from a string that defaults to 1, e.g. 0.5 gives 0.5f; a
                // value that does not parse sets 1.
                String soundVolumeFactorString = json.optString("volume", "1");
                try {
                    float soundVolumeFactor = Float.parseFloat(soundVolumeFactorString);
                    mSdkInstance.setSoundVolume(soundVolumeFactor);
                } catch (Exception e) {
                    UniSdkUtils.w(TAG, "setSoundVolume Exception:" + e.getMessage());
                    mSdkInstance.setSoundVolume(1f);
                }
            } else if ("hideLoginCloseButton".equals(methodId)) {
                    // Changes the current config in place and pushes it without running
                    // checkConfig.
                    String oldJfGameId = getPropStr("JF_GAMEID");
                    mGameConfig.setJfGameId(oldJfGameId);
                    mGameConfig.setHiddenCloseBtn(true);
                    UniSdkUtils.i(TAG, "hide_login_close_button: true");
                    mSdkInstance.updateConfig(mGameConfig);
            } else if ("hideRegisterBirthdayCloseButton".equals(methodId)) {
                boolean hidden = json.optBoolean("hidden", true);
                String oldJfGameId = getPropStr("JF_GAMEID");
                mGameConfig.setJfGameId(oldJfGameId);
                mGameConfig.setHiddenRegisterBirthdayCloseBtn(true);
                UniSdkUtils.i(TAG, "hideRegisterBirthdayCloseButton:"+true);
                mSdkInstance.updateConfig(mGameConfig);
            }
            else if ("needTransferPNGuest".equals(methodId)) {
                checkConfig();
                final String key = methodId;
                // The library's string result must be JSON. It is wrapped with errorCode and
                // respCode 0; a non-JSON result sends nothing.
                mSdkInstance.needTransferPNGuest((Activity)myCtx,new Callback<String>() {
                    @Override
                    public void onFinish(String s) {
                        UniSdkUtils.i(TAG,"needTransferPNGuest:"+s);
                        try {
                            JSONObject rJson = new JSONObject();
                            JSONObject result = new JSONObject(s);
                            rJson.put("methodId", key);
                            rJson.put("errorCode", 0);
                            rJson.put("errorMsg", "success");
                            rJson.put("respCode", 0);
                            rJson.put("respMsg", "success");
                            rJson.put("result", result);
                            extendFuncCall(rJson.toString());
                        } catch (Exception e) {
                            UniSdkUtils.w(TAG, "needTransferPNGuest failed: " + e.getMessage());
                        }
                    }
                });
            }else if ("transferPNGuest".equals(methodId)) {
                checkConfig();
                // Transfer results arrive through the shared login callback, like any login.
                mSdkInstance.transferPNGuest((Activity)myCtx,mLoginCallback);
            }else if ("openLVU".equals(methodId)) {
                checkConfig();
                try {
                    // orderInfo is an order JSON string that defaults to {}. A failed check
                    // returns the order with status 3 through checkOrderDone. Success creates the
                    // order through JfGas and does not call checkOrderDone here.
                    String orderInfoString= json.optString("orderInfo", "{}");
                    final OrderInfo info = OrderInfo.jsonStr2Obj(orderInfoString);
                    mSdkInstance.openLVU(new OnLVUCallback() {
                        @Override
                        public void onFailed(int i, String s) {
                            UniSdkUtils.i(TAG,"openLVU: failed");
                            info.setOrderStatus(3);
                            info.setOrderErrReason("need set birthday");
                            checkOrderDone(info);
                        }

                        @Override
                        public void onSuccess(String s, String s1) {
                            UniSdkUtils.i(TAG,"openLVU[onSuccess]:start to creatOrder");
                            JfGas jfGas = new JfGas((SdkBase) SdkMgr.getInst());
                            jfGas.createOrder(info,null);
                        }
                    });
                } catch (Throwable th) {
                    UniSdkUtils.w(TAG, "openLVU failed: " + th.getMessage());
                }
            }else if ("registerBirthday".equals(methodId)) {
                checkConfig();
                final String key = methodId;
                try {
                    OnCPTCallback onCPTCallback = new OnCPTCallback() {
                        @Override
                        public void onFailed(int i, String s) {
                            // Failure answers carry the current MINOR_ISO_CODE and MINOR_STATUS
                            // (300 when unset) together with the library's error code and message.
                            UniSdkUtils.i(TAG,"registerBirthday: failed");
                            try {
                                JSONObject rJson = new JSONObject();
                                rJson.put("methodId", key);
                                JSONObject rawInfo = new JSONObject();
                                rawInfo.put("iso_code", SdkMgr.getInst().getPropStr(MINOR_ISO_CODE,""));
                                rawInfo.put("minor_status", SdkMgr.getInst().getPropInt(MINOR_STATUS,MINOR_STATUS_DEFAULT));
                                rJson.put("result", rawInfo);
                                rJson.put("errorCode", i);
                                rJson.put("errorMsg", s);
                                rJson.put("respCode", 0);
                                rJson.put("respMsg", "success");
                                extendFuncCall(rJson.toString());
                            } catch (Exception e) {
                                UniSdkUtils.w(TAG, "registerBirthday  callback onFailed: " + e.getMessage());
                            }
                        }
                        @Override
                        public void onSuccess(String s, String s1, String s2) {
                            // On success, the minor status and ISO code come from the s2 JSON,
                            // with iso_code falling back to s1. If s2 is not JSON, only
                            // MINOR_ISO_CODE is set to s1; the second parse then fails too, so no
                            // answer is sent.
                            UniSdkUtils.i(TAG,"registerBirthday[onSuccess]:"+s2);
                            try {
                                JSONObject rawObj = new JSONObject(s2);
                                String isoCode = rawObj.optString("iso_code", s1);
                                int minorStatus = rawObj.optInt("minor_status", MINOR_STATUS_DEFAULT);
                                SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, isoCode);
                                SdkMgr.getInst().setPropStr(MINOR_STATUS, String.valueOf(minorStatus));
                                notifyCMP(minorStatus);
                            } catch (Exception e) {
                                UniSdkUtils.w(TAG, "registerBirthday  onSuccess onFailed: " + e.getMessage());
                                SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, s1);
                            }
                            try {
                                JSONObject rJson = new JSONObject();
                                rJson.put("methodId", key);
                                rJson.put("errorCode", 0);
                                rJson.put("errorMsg", "success");
                                rJson.put("respCode", 0);
                                rJson.put("respMsg", "success");
                                // The answer's result is the raw s2 JSON, parsed a second time.
                                rJson.put("result", new JSONObject(s2));
                                extendFuncCall(rJson.toString());
                            } catch (Exception e) {
                                UniSdkUtils.w(TAG, "registerBirthday  callback onSuccess: " + e.getMessage());
                            }
                        }
                        @Override
                        public void onSuccess(int i) {
                        }
                    };
                    // The dialog opens only for minor status 300 or 301. Any other status, such as
                    // the 102 that login writes when it starts, answers at once with error 1.
                    int minorStatus = SdkMgr.getInst().getPropInt(MINOR_STATUS, MINOR_STATUS_DEFAULT);
                    if(minorStatus == MINOR_STATUS_DEFAULT || minorStatus == MINOR_STATUS_UNREGISTERED) {
                        mSdkInstance.openCPT(onCPTCallback);
                    }else{
                        onCPTCallback.onFailed(1,"You have registered birthday!");
                    }
                } catch (Throwable th) {
                    UniSdkUtils.w(TAG, "registerBirthday exception: " + th.getMessage());
                }
            }else if ("registerBirthdayForPay".equalsIgnoreCase(methodId)) {
                try {
                    checkConfig();
                    final String key = methodId;
                    // region defaults to an empty string and is set on the library before the
                    // dialog opens.
                    String region = json.optString("region", "");
                    mSdkInstance.setGameRegion(region);
                    OnCPTCallback onPayCPTCallback = new OnCPTCallback() {
                        @Override
                        public void onSuccess(String s, String s1, String s2) {
                            UniSdkUtils.i(TAG,"registerBirthdayForPay[onSuccess]:"+s2);
                            onSuccess(1);
                        }

                        @Override
                        public void onSuccess(int i) {
                            UniSdkUtils.i(TAG,"registerBirthdayForPay[onSuccess]:"+i);
                            try {
                                JSONObject rJson = new JSONObject();
                                rJson.put("methodId", key);
                                rJson.put("errorCode", 0);
                                rJson.put("errorMsg", "success");
                                rJson.put("respCode", 0);
                                rJson.put("respMsg", "success");
                                final JSONObject result = new JSONObject();
                                rJson.put("result", result);
                                result.put("has_age", i==1);
                                extendFuncCall(rJson.toString());
                            } catch (Exception e) {
                                UniSdkUtils.w(TAG, "registerBirthdayForPay onSuccess exception: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailed(int i, String s) {
                            UniSdkUtils.i(TAG,"registerBirthdayForPay: failed");
                            try {
                                JSONObject rJson = new JSONObject();
                                rJson.put("methodId", key);
                                final JSONObject result = new JSONObject();
                                rJson.put("result", result);
                                result.put("has_age", false);
                                rJson.put("errorCode", i);
                                rJson.put("errorMsg", s);
                                rJson.put("respCode", 0);
                                rJson.put("respMsg", "success");
                                extendFuncCall(rJson.toString());
                            } catch (Exception resultEx) {
                                UniSdkUtils.w(TAG, "registerBirthdayForPay onFailed exception: " + resultEx.getMessage());
                            }
                        }
                    };
                    mSdkInstance.openCPTByPay(onPayCPTCallback);
                } catch (Exception setRegionEx) {
                    UniSdkUtils.w(TAG, "openCPTByPay Exception:" + setRegionEx.getMessage());
                }
            }else if ("showAASDialog".equals(methodId)) {
                checkConfig();
                // message and extra default to empty strings.
                String msg = json.optString("message", "");
                String extra = json.optString("extra", "");
                showAASDialog(msg, extra);
            }  else if ("getUserTicket".equalsIgnoreCase(methodId)) {
                checkConfig();
                // GetUserTicketResult formats the ticket results, which are forwarded as they
                // come.
                mSdkInstance.getUserTicket(new GetTicketCallback() {
                    @Override
                    public void onSuccess(int i, String s) {
                        UniSdkUtils.i(TAG,"getUserTicket onSuccess");
                        extendFuncCall(GetUserTicketResult.success(s));
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        UniSdkUtils.e(TAG,"getUserTicket onFailure: "+i+"/"+s);
                        extendFuncCall(GetUserTicketResult.failure(i, s));
                    }
                });
            } else {
                UniSdkUtils.w(TAG, "extendFunc: unknown methodId: " + methodId);
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "extendFunc exception: " + e.getMessage());
        }
    }

    /**
     * Decodes UNISDK_LOGIN_JSON from Base64, then parses the JSON string in extra.channel_raw_info
     * and copies its iso_code into ACCOUNT_ISO_CODE. For example,
     * {"extra":{"channel_raw_info":"{\"iso_code\":\"KR\"}"}} sets KR. A missing level or an empty
     * code leaves the property as it was, and decode or parse errors are only logged.
     */
    private void updateAccountISOCode(){
        UniSdkUtils.i(TAG, "updateAccountISOCode");
        String rawLoginJsonStr = SdkMgr.getInst().getPropStr("UNISDK_LOGIN_JSON");
        if(TextUtils.isEmpty(rawLoginJsonStr)){
            UniSdkUtils.i(TAG, "rawLoginJsonStr is empty");
            return;
        }
        try {
            byte[] loginJsonStrBytes = Base64.decode(rawLoginJsonStr, Base64.DEFAULT);
            // The bytes are read with the platform's default charset.
            String decodedLoginJsonStr = new String(loginJsonStrBytes, Charset.defaultCharset());
            if(!TextUtils.isEmpty(decodedLoginJsonStr)){
                UniSdkUtils.i(TAG, "decodedLoginJsonStr: "+decodedLoginJsonStr);
                JSONObject loginData = new JSONObject(decodedLoginJsonStr);
                JSONObject extra = loginData.optJSONObject("extra");
                if(extra!=null){
                    String channelRawInfoStr = extra.optString("channel_raw_info");
                    if(!TextUtils.isEmpty(channelRawInfoStr)){
                        JSONObject channelRawInfo = new JSONObject(channelRawInfoStr);
                        String isoCode = channelRawInfo.optString("iso_code");
                        UniSdkUtils.i(TAG, "channelRawInfo: "+channelRawInfo);
                        if(!TextUtils.isEmpty(isoCode)) {
                            UniSdkUtils.i(TAG, "isoCode: "+isoCode);
                            SdkMgr.getInst().setPropStr(ACCOUNT_ISO_CODE,isoCode);
                        }
                    }
                }
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "updateAccountISOCode exception: " + e.getMessage());
        }
    }

    @Override
    protected boolean showAASDialog(String message, final String extra) {
        //message 展示给玩家的文案
        //extra 点击ffrules链接后展示的文案
        UniSdkUtils.d(TAG,"showAASDialog enter");
        if (mSdkInstance == null) {
            return false;
        }

        UniSdkUtils.d(TAG,"showAASDialog message:"+message+", extra:"+extra);
        return mSdkInstance.showAASDialog(null, message,
                new OnSpanClickListener() {
                    @Override
                    public void onRealnameClicked() {

                    }

                    @Override
                    public void onUrsRealnameClicked(String content) {

                    }

                    @Override
                    public void onFFRulesClicked(String aas_ff_rules) {
                        if (TextUtils.isEmpty(aas_ff_rules)) {
                            UniSdkUtils.d(TAG, "aasFfRule empty");
                            return;
                        }
                        mSdkInstance.showAASDialog(null, extra, null, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }, null, null);


                    }

                    @Override
                    public void onOpenProtocol(String a, String b, String c) {

                    }

                    @Override
                    public boolean onOutLinkClicked(String a, String b, String c) {
                        return false;
                    }
                },
                null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                null, null
        );
    }

    /**
     * Opens a user center page by key with CenterCallback. Unlike openManager, this path does not
     * run checkConfig or update the JF game id and the auto-link flag. An exception goes to
     * CenterCallback.onFailure, whose body is empty.
     */
    private void presentUserCenter(String key) {
        UniSdkUtils.i(TAG, "presentUserCenter key:" + key);
        if (TextUtils.isEmpty(key)) {
            openManager();
            return;
        }
        if (mSdkInstance == null) {
            return;
        }
        try {
            //复用CenterCallback逻辑
            String aasHostIdRegion = SdkMgr.getInst().getPropStr("AAS_HOSTID_REGION","");
            mSdkInstance.setAASHostRegion(aasHostIdRegion);

            int minorStatus = SdkMgr.getInst().getPropInt(MINOR_STATUS, MINOR_STATUS_DEFAULT);
            mSdkInstance.updateMinorStatus(minorStatus);
            mSdkInstance.presentUserCenterFromViewController(key,mCenterCallback);
            saveClientLog("func", "openManager", "step", "open_manager_start", "key", key);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "presentUserCenter Exception:" + e.getMessage());
            mCenterCallback.onFailure(1005, e.getMessage(), MINOR_STATUS_INIT);
        }
    }

    /**
     * Adds result false, or result true with uid, token, device id, security email, unisdk auth id
     * and name and the bound types, to json and sends it. For example, library types [3,4] give
     * boundTypes "5,4" and boundNames "google,facebook". mBoundTypes and mBoundTypeNames are
     * replaced too, so isBinded follows this user, but the BOUND_TYPES properties are not written.
     */
    private void processCurrentUser(User user, JSONObject json) {
        try {
            boolean result = user != null;
            json.putOpt("result", result);
            if (result) {
                json.putOpt("uid", user.uid);
                json.putOpt("token", user.token);
                json.putOpt("deviceId", user.deviceId);
                json.putOpt("security_email", user.securityEmail);
                json.putOpt("authType", getUniAuthType(user.loginType));
                json.putOpt("authName", getUniAuthTypeName(user.loginType));
                mBoundTypes = new int[user.boundTypes.length];
                mBoundTypeNames = new String[user.boundTypes.length];

                for (int i = 0; i != user.boundTypes.length; ++i) {
                    mBoundTypes[i] = getUniAuthType(user.boundTypes[i]);
                    mBoundTypeNames[i] = getUniAuthTypeName(user.boundTypes[i]);
                }

                StringBuilder boundType = new StringBuilder();
                for(int i: mBoundTypes){
                    if(boundType.length()>0){
                        boundType.append(",");
                    }
                    boundType.append(i);
                }
                json.putOpt("boundTypes", boundType.toString());

                StringBuilder boundTypeName = new StringBuilder();
                for(String i: mBoundTypeNames){
                    if(boundTypeName.length()>0){
                        boundTypeName.append(",");
                    }
                    boundTypeName.append(i);
                }
                json.putOpt("boundNames", boundTypeName.toString());
            }
            extendFuncCall(json.toString());
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "processCurrentUser Exception:" + e.getMessage());
        }
    }

    /**
     * AUTH_CHANNEL in the request picks the channel, defaulting to facebook. Failure codes 202 to
     * 205 pass through and any other becomes 201, so 500 gives 201. Success adds uid, puts the
     * credential string under both result and token, and adds permissions only when they are
     * non-empty.
     */
    private void getThirdPartyCredentials(final JSONObject obj) {
        int loginType = getMpayLoginType(obj.optString("AUTH_CHANNEL", "facebook"));
        UniSdkUtils.d(TAG, "getThirdPartyCredentials loginType:" + loginType);

        mSdkInstance.getThirdPartyCredentials(loginType, new SyncApiAuthCallback() {
            @Override
            public void onFailure(int errorCode) {
                UniSdkUtils.d(TAG, "getThirdPartyCredentials onFailure code:"+errorCode);
                int uniErrorCode = 201;
                switch (errorCode) {
                    case 202:
                        uniErrorCode = 202;
                        break;
                    case 203:
                        uniErrorCode = 203;
                        break;
                    case 204:
                        uniErrorCode = 204;
                        break;
                    case 205:
                        uniErrorCode = 205;
                        break;
                }
                try {
                    obj.putOpt("code", uniErrorCode);
                } catch (JSONException e) {
                    UniSdkUtils.w(TAG, "getThirdPartyCredentials JSONException:" + e.getMessage());
                }
                extendFuncCall(obj.toString());
            }

            @Override
            public void onSuccess(String uid, String result,Set<String> permissions) {
                UniSdkUtils.d(TAG, "getThirdPartyCredentials onSuccess uid:"+uid);
                try {
                    obj.putOpt("uid", uid);
                    obj.putOpt("result", result);
                    obj.putOpt("token", result);
                    if (permissions != null && !permissions.isEmpty()) {
                        JSONArray jsonArray = new JSONArray(permissions);
                        obj.putOpt("permissions", jsonArray);
                    }
                } catch (JSONException e) {
                    UniSdkUtils.w(TAG, "getThirdPartyCredentials JSONException:" + e.getMessage());
                }
                extendFuncCall(obj.toString());
            }

        });
    }

    /**
     * Statuses 301 to 304 pass through and any other code becomes 300, so 0 gives 300. isValid is
     * sent exactly as the library gave it.
     */
    private void isThirdPartyAuthValid(final JSONObject obj) {
        int loginType = getMpayLoginType(obj.optString("AUTH_CHANNEL", "facebook"));
        UniSdkUtils.d(TAG, "isThirdPartyAuthValid loginType:" + loginType);
        mSdkInstance.isThirdPartyAuthValid(loginType, new CheckApiAuthCallback() {
            @Override
            public void isAuthValid(int errorCode, boolean isValid) {
                UniSdkUtils.d(TAG, "isThirdPartyAuthValid status:"+errorCode+",isValid:" + isValid);
                int status = 300;
                switch (errorCode) {
                    case 301:
                        status = 301;
                        break;
                    case 302:
                        status = 302;
                        break;
                    case 303:
                        status = 303;
                        break;
                    case 304:
                        status = 304;
                        break;
                }
                try {
                    obj.putOpt("status", status);
                    obj.putOpt("isValid", isValid);
                } catch (JSONException e) {
                    UniSdkUtils.w(TAG, "isThirdPartyAuthValid JSONException:" + e.getMessage());
                }
                extendFuncCall(obj.toString());
            }
        });
    }

    @Override
    public void share(ShareInfo shareInfo) {
        UniSdkUtils.i(TAG, "share: " + shareInfo.obj2JsonStr(shareInfo));
        switch (shareInfo.getShareChannel()) {
            case 108:
            case 121:
            case 201:
            case 307:
            case 115:
            case 116:
                if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
                    loginSdkInstMap.get(FACEBOOK_SDK).share(shareInfo);
                } else {
                    UniSdkUtils.w(TAG, "没有打包facebook sdk");
                }
                break;
            case 110:
                if (sdkInstMap.containsKey(KAKAO)) {
                    sdkInstMap.get(KAKAO).share(shareInfo);
                } else {
                    UniSdkUtils.w(TAG, "没有打包kakao sdk");
                }
                break;
            case 111:
            case 202:
            case 306:
                if (loginSdkInstMap.containsKey(TWITTER)) {
                    loginSdkInstMap.get(TWITTER).share(shareInfo);
                } else {
                    UniSdkUtils.w(TAG, "没有打包twitter sdk");
                }
                break;
            case 114:
                if (loginSdkInstMap.containsKey(LINE)) {
                    loginSdkInstMap.get(LINE).share(shareInfo);
                } else {
                    UniSdkUtils.w(TAG, "没有打包line sdk");
                }
                break;
            default:
                UniSdkUtils.w(TAG, "没有设置分享渠道：shareInfo.setShareChannel");
                break;
        }
    }

    /**
     * Maps a channel name to the library login type. An empty name is replaced by the AUTH_CHANNEL
     * property, which defaults to guest (type 1). Both google and native give 3, and unknown names
     * give 0. The reverse mapping, getUniAuthTypeName, turns 3 back into google, never native.
     */
    private int getMpayLoginType(String channel) {

        int loginType = 0;
        if (TextUtils.isEmpty(channel)) {
            channel = getPropStr("AUTH_CHANNEL", "guest");
        }

        if (GOOGLE.equals(channel) || "native".equals(channel)) {
            loginType = 3;
        } else if ("facebook".equals(channel)) {
            loginType = 4;
        } else if ("twitter".equals(channel)) {
            loginType = 5;
        } else if ("dmm".equals(channel)) {
            loginType = 6;
        } else if ("steam".equals(channel)) {
            loginType = 7;
        } else if (AMAZON.equals(channel)) {
            loginType = 8;
        } else if (LINE.equals(channel)) {
            loginType = 9;
        } else if ("psn".equals(channel)) {
            loginType = 11;
        } else if ("wechat".equals(channel)) {
            loginType = 14;
        } else if ("nintendo".equals(channel)) {
            loginType = 13;
        } else if ("vk".equals(channel)) {
            loginType = 17;
        } else if ("huawei".equals(channel)) {
            loginType = 18;
        } else if ("kakao".equals(channel)) {
            loginType = 19;
        } else if ("naver".equals(channel)) {
            loginType = 20;
        } else if ("hydra_email".equals(channel)) {
            loginType = 21;
        } else if ("guest".equals(channel)) {
            loginType = 1;
        } else if ("email".equals(channel)) {
            loginType = 22;
        } else if ("tiktok".equals(channel)) {
            loginType = 23;
        } else if ("discord".equals(channel)) {
            loginType = 24;
        } else if ("apple".equals(channel)) {
            loginType = 16;
        } else if ("xbox".equals(channel)) {
            loginType = 27;
        } else if ("epic".equals(channel)) {
            loginType = 26;
        } else if ("ospassport".equals(channel)) {
            loginType = 25;
        } else if ("enyi_passport".equals(channel)) {
            loginType = 28;
        } else if ("ly_passport".equals(channel)) {
            loginType = 29;
        } else if ("pn".equals(channel)) {
            loginType = 30;
        } else if ("qrcode".equals(channel)) {
            loginType = 40;
        }
        return loginType;
    }

    /**
     * Rebuilds the bound arrays and properties from user.boundTypes, then sets the login type,
     * USR_NAME and the security email state. For example, library bound types [1,4] give
     * SAUTH_LOGIN_TYPE "1,4" (raw library ids), BOUND_TYPES "2,4" (unisdk ids) and
     * BOUND_TYPES_NAME "guest,facebook".
     */
    private void setLoginType(User user) {
        if (user == null) {
            UniSdkUtils.w(TAG, "setLoginType: user is null");
            return;
        }
        // A null boundTypes leaves the previous arrays and bound properties in place.
        if(user.boundTypes != null) {
            mBoundTypes = new int[user.boundTypes.length];
            mBoundTypeNames = new String[user.boundTypes.length];

            setPropStr("GLOBAL_BOUND_IDS", user.boundIds);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i != user.boundTypes.length; ++i) {
                mBoundTypes[i] = getUniAuthType(user.boundTypes[i]);
                mBoundTypeNames[i] = getUniAuthTypeName(user.boundTypes[i]);
                sb.append("" + user.boundTypes[i]);
                if (i != user.boundTypes.length - 1) {
                    sb.append(",");
                }
            }
            String uniBoundTypesStr = sb.toString();
            // An empty bound list writes an empty BOUND_TYPES but leaves SAUTH_LOGIN_TYPE at its
            // previous value.
            if (!TextUtils.isEmpty(uniBoundTypesStr)) {
                setPropStr("SAUTH_LOGIN_TYPE", uniBoundTypesStr);
            }

            StringBuilder boundType = new StringBuilder();
            for(int i: mBoundTypes){
                if(boundType.length()>0){
                    boundType.append(",");
                }
                boundType.append(i);
            }
            setPropStr("BOUND_TYPES", boundType.toString());

            StringBuilder boundTypeName = new StringBuilder();
            for(String i: mBoundTypeNames){
                if(boundTypeName.length()>0){
                    boundTypeName.append(",");
                }
                boundTypeName.append(i);
            }
            setPropStr("BOUND_TYPES_NAME", boundTypeName.toString());
        }
        mLoginType = getUniAuthType(user.loginType);
        mLoginTypeName = getUniAuthTypeName(user.loginType);

        setPropStr("USR_NAME", user.nickName);
        // SECURITY_EMAIL_SET is 1 only for a non-empty email; otherwise the email property is
        // cleared.
        if (TextUtils.isEmpty(user.securityEmail)) {
            setPropInt("SECURITY_EMAIL_SET", 0);
            setPropStr("SECURITY_EMAIL", "");
        } else {
            setPropInt("SECURITY_EMAIL_SET", 1);
            setPropStr("SECURITY_EMAIL", user.securityEmail);
        }
    }


    /**
     * Does a case-sensitive exact match against the stored bound type names.
     */
    private boolean hasAuthTypeName(String authType) {
        if (mBoundTypeNames == null) {
            return false;
        }
        for (String boundType : mBoundTypeNames) {
            if (boundType.equals(authType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a library login type to a unisdk channel name; unlisted values such as 10, 12 or 15
     * return unlogin. 2 gives gamecenter, a type that getMpayLoginType never produces.
     */
    private String getUniAuthTypeName(int authType) {
        String res = "unlogin";
        switch (authType) {
            case 1:
                res = "guest";
                break;
            case 2:
                res = "gamecenter";
                break;
            case 3:
                res = GOOGLE;
                break;
            case 4:
                res = "facebook";
                break;
            case 5:
                res = TWITTER;
                break;
            case 6:
                res = "dmm";
                break;
            case 7:
                res = "steam";
                break;
            case 8:
                res = AMAZON;
                break;
            case 9:
                res = LINE;
                break;
            case 11:
                res = "psn";
                break;
            case 13:
                res = "nintendo";
                break;
            case 14:
                res = "wechat";
                break;
            case 16:
                res = "apple";
                break;
            case 17:
                res = "vk";
                break;
            case 18:
                res = "huawei";
                break;
            case 19:
                res = KAKAO;
                break;
            case 20:
                res = "naver";
                break;
            case 21:
                res = "hydra_email";
                break;
            case 22:
                res = "email";
                break;
            case 23:
                res = "tiktok";
                break;
            case 24:
                res = "discord";
                break;
            case 25:
                res = "ospassport";
                break;
            case 26:
                res = "epic";
                break;
            case 27:
                res = "xbox";
                break;
            case 28:
                res = "enyi_passport";
                break;
            case 29:
                res = "ly_passport";
                break;
            case 30:
                res = "pn";
                break;
            case 40:
                res = "qrcode";
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Maps a library login type to a unisdk auth id: guest 1 gives 2, google 3 gives 5 and
     * facebook 4 stays 4. Unlisted types, including 2 and qrcode 40, give 0.
     */
    private int getUniAuthType(int mpayLoginType) {
        int type = 0;

        switch (mpayLoginType) {
            case 1:
                type = 2;
                break;
            case 3:
                type = 5;
                break;
            case 4:
                type = 4;
                break;
            case 5:
                type = 14;
                break;
            case 6:
                type = 15;
                break;
            case 7:
                type = 16;
                break;
            case 8:
                type = 17;
                break;
            case 9:
                type = 18;
                break;
            case 11:
                type = 22;
                break;
            case 13:
                type = 24;
                break;
            case 14:
                type = 8;
                break;
            case 16:
                type = SdkNeteaseGlobal.AUTH_APPLE;
                break;
            case 17:
                type = 28;
                break;
            case 18:
                type = SdkNeteaseGlobal.AUTH_HUAWEI;
                break;
            case 19:
                type = 13;
                break;
            case 20:
                type = SdkNeteaseGlobal.AUTH_NAVER;
                break;
            case 21:
                type = SdkNeteaseGlobal.AUTH_HYDRA_EMAIL;
                break;
            case 22:
                type = SdkNeteaseGlobal.AUTH_EMAIL;
                break;
            case 23:
                type = SdkNeteaseGlobal.AUTH_TIKTOK;
                break;
            case 24:
                type = SdkNeteaseGlobal.AUTH_DISCORD;
                break;
            case 25:
                type = SdkNeteaseGlobal.AUTH_PASSPORT;
                break;
            case 26:
                type = SdkNeteaseGlobal.AUTH_EPIC;
                break;
            case 27:
                type = SdkNeteaseGlobal.AUTH_XBOX;
                break;
            case 28:
                type = SdkNeteaseGlobal.AUTH_ENYI_PASSPORT;
                break;
            case 29:
                type = SdkNeteaseGlobal.AUTH_LY_PASSPORT;
                break;
            case 30:
                type = SdkNeteaseGlobal.AUTH_PN;
                break;
        }

        return type;
    }

    @Override
    public void updateRank(String leaderboardId, double points) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).updateRank(leaderboardId, points);
        } else if (sdkInstMap.containsKey(GOOGLE)) {
            UniSdkUtils.d(TAG, "updateRank: google handled by second-channel broadcast");
        } else {
            UniSdkUtils.w(TAG, "updateRank: google not available");
        }
    }

    @Override
    public void queryRank(QueryRankInfo queryRankInfo) {
        UniSdkUtils.w(TAG, "queryRank: not supported");
    }

    @Override
    public void displayLeaderboard(String leaderboardId) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).displayLeaderboard(leaderboardId);
        } else if (sdkInstMap.containsKey(GOOGLE)) {
            UniSdkUtils.d(TAG, "displayLeaderboard: google handled by second-channel broadcast");
        } else {
            UniSdkUtils.w(TAG, "displayLeaderboard: google not available");
        }
    }

    @Override
    public void displayAchievement() {

        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).displayAchievement();
        } else if (sdkInstMap.containsKey(GOOGLE)) {
            UniSdkUtils.d(TAG, "displayAchievement: google handled by second-channel broadcast");
        } else {
            UniSdkUtils.w(TAG, "displayAchievement: google not available");
        }
    }

    @Override
    public void updateAchievement(String achievementId, int achievementNum) {

        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).updateAchievement(achievementId, achievementNum);
        } else if (sdkInstMap.containsKey(GOOGLE)) {
            UniSdkUtils.d(TAG, "updateAchievement: google handled by second-channel broadcast");
        } else {
            UniSdkUtils.w(TAG, "updateAchievement: google not available");
        }
    }

    @Override
    public void updateEvent(String eventId, int step) {

        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).updateEvent(eventId, step);
        } else if (sdkInstMap.containsKey(GOOGLE)) {
            UniSdkUtils.d(TAG, "updateEvent: google handled by second-channel broadcast");
        } else {
            UniSdkUtils.w(TAG, "updateEvent: google not available");
        }
    }

    @Override
    public void displayQuests(int[] questMask) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).displayQuests(questMask);
        } else if (sdkInstMap.containsKey(GOOGLE)) {
            UniSdkUtils.d(TAG, "displayQuests: google handled by second-channel broadcast");
        } else {
            UniSdkUtils.w(TAG, "displayQuests: google not available");
        }
    }

    /**
     * Returns the packaged facebook_sdk login instance, or null with a warning. Callers skip the
     * call on null, so no friend or account callback is sent then.
     */
    private SdkBase getFacebookForOp(String opName) {
        SdkBase fb = null;
        if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
            fb = loginSdkInstMap.get(FACEBOOK_SDK);
            UniSdkUtils.e(TAG, "fb " + opName);
        } else {
            UniSdkUtils.w(TAG, opName+": facebook not available");
        }
        return fb;
    }

    @Override
    public void queryFriendList() {
        UniSdkUtils.d(TAG, "queryFriendList");

        SdkBase fb = getFacebookForOp("queryFriendList");
        if (fb != null) {
            fb.queryFriendList();
        }
    }

    @Override
    public void queryFriendListInGame() {
        UniSdkUtils.d(TAG, "queryFriendListInGame");

        SdkBase fb = getFacebookForOp("queryFriendListInGame");
        if (fb != null) {
            fb.queryFriendListInGame();
        }
    }

    @Override
    public void queryAvailablesInvitees() {

        SdkBase fb = getFacebookForOp("queryAvailablesInvitees");
        if (fb != null) {
            fb.queryAvailablesInvitees();
        }
    }

    @Override
    public void queryMyAccount() {
        UniSdkUtils.d(TAG, "queryMyAccount");

        SdkBase fb = getFacebookForOp("queryMyAccount");
        if (fb != null) {
            fb.queryMyAccount();
        }
    }

    @Override
    public int DRPF(String jsonString) {
        return super.DRPF(jsonString);
    }

    // 获取渠道sdk是否属于某个平台
    @Override
    public boolean hasPlatform(String platformStr) {
        boolean has = false;
        if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
            has = loginSdkInstMap.get(FACEBOOK_SDK).hasPlatform(platformStr);
        }
        if (loginSdkInstMap.containsKey(TWITTER)){
            has = has || loginSdkInstMap.get(TWITTER).hasPlatform(platformStr);
        }
        return has;
    }

    /**
     * Treats the arguments as key, value pairs, so (func, init, step) gives {"func":"init"}
     * because a trailing key without a value is dropped. putOpt skips null values, so a null
     * raw_msg simply omits that key. Any error is only logged.
     */
    private void saveClientLog(String... logs) {
        JSONObject jsonObj = new JSONObject();
        try {
            if (logs != null && 1 < logs.length) {
                for (int i = 0; i < logs.length - 1; i += 2) {
                    jsonObj.putOpt(logs[i], logs[i + 1]);
                }
            }
            super.saveClientLog(null, jsonObj.toString());
        } catch (Throwable th) {
            UniSdkUtils.w(TAG, th.getMessage());
        }
    }

    /**
     * Only type 3 (google or native) needs a google instance in either map; every other type is
     * accepted.
     */
    private boolean is3rdLibValid(int loginType) {
        boolean ret = true;
        if (loginType == 3) {
            ret = sdkInstMap.containsKey(GOOGLE) || loginSdkInstMap.containsKey(GOOGLE);
        }
        return ret;
    }

    /**
     * Clears USR_NAME and then runs the base class's common property reset.
     */
    private void resetProp() {
        setPropStr("USR_NAME", null);
        resetCommonProp();
    }

    /**
     * Mirrors the library's protocol silent mode into PROTOCOL_SILENT_MODE as 1 or 0.
     */
    private void updateProtocolSilentMode() {
        if (mSdkInstance == null) {
            UniSdkUtils.w(TAG, "updateProtocolSilentMode: sdk not init");
            return;
        }
        SdkMgr.getInst().setPropInt("PROTOCOL_SILENT_MODE", mSdkInstance.isProtocolSilentMode() ? 1 : 0);
    }

    /**
     * Checks only whether the Play Games v2 class can be loaded.
     */
    private static boolean isGoogleGamesV2Available() {
        try {
            Class.forName("com.google.android.gms.games.PlayGamesSdk");
        } catch (ClassNotFoundException e) {
            UniSdkUtils.w(TAG, "isGoogleGamesV2Available Exception:" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Requires a BASE_VERSION_CODE of at least 188 and the ClientLog class; 187 gives false even
     * when the class exists.
     */
    public static boolean isSupportNewClientLog() {
        return SdkMgr.getInst().getPropInt("BASE_VERSION_CODE", 0) >= 188
                && isClassInstalled("com.netease.ntunisdk.base.utils.clientlog.ClientLog");
    }

    public static boolean isClassInstalled(String path) {
        try {
            Class.forName(path);
            return true;
        } catch (Throwable th) {
            UniSdkUtils.w(TAG, "isClassInstalled Exception:" + th.getMessage());
            return false;
        }
    }

    /**
     * Reads the com.netease.global.publish.area meta-data integer, giving 0 when it is absent or
     * unreadable.
     */
    private static final int getPublishArea(Context context) {
        return getMetaDataInt(context, "com.netease.global.publish.area");
    }

    /**
     * Bundle.getInt returns 0 for a missing key, and a null metaData bundle throws and is caught,
     * so both cases give 0.
     */
    private static final int getMetaDataInt(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            return ai.metaData.getInt(key);
        } catch (Throwable th) {
            UniSdkUtils.w(TAG, "getMetaDataInt Exception:" + th.getMessage());
            return 0;
        }
    }

    /**
     * Holds the SDK through a weak reference so a pending upload does not keep it alive.
     * doInBackground runs uploadEmail off the main thread, and onPostExecute sends the answer on
     * the main thread.
     */
    private static class UploadEmailTask extends AsyncTask<Object, Void, JSONObject> {
        private WeakReference<SdkNeteaseGlobal> mRef;

        UploadEmailTask(SdkNeteaseGlobal ins) {
            mRef = new WeakReference<SdkNeteaseGlobal>(ins);
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            if (params == null || 1 > params.length) {
                return null;
            }

            SdkNeteaseGlobal ins = mRef.get();
            JSONObject result = (JSONObject) params[0];
            String email = result.optString("email");
            // Without an email or a live instance, the request JSON comes back unchanged, so the
            // game still gets an answer.
            if (!TextUtils.isEmpty(email) && ins != null) {
                if (ins.mSdkInstance == null) {
                    UniSdkUtils.w(TAG, "UploadEmailTask: sdk not init");
                    return result;
                }

                MpayFeedbackResult feedbackResult = ins.mSdkInstance.uploadEmail(ins.getLoginUid(), email);
                if (feedbackResult == null) {
                    UniSdkUtils.w(TAG, "UploadEmailTask: uploadEmail result is null");
                    return result;
                }

                try {
                    // result, code and message are taken from the library's feedback result.
                    result.putOpt("result", feedbackResult.isOK());
                    result.putOpt("code", feedbackResult.getCode());
                    result.putOpt("message", feedbackResult.getMessage());
                } catch (JSONException e) {
                    UniSdkUtils.w(TAG, "UploadEmailTask failed: " + e.getMessage());
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            SdkNeteaseGlobal ins = mRef.get();
            // If the SDK instance has been collected, the answer is dropped.
            if (ins != null) {
                ins.extendFuncCall(result.toString());
            }
        }
    }

    /**
     * Hands UNISDK_JF_GAS3_URL to the library, or an empty string when it is unset; this runs at
     * the end of every checkConfig.
     */
    private void setGasEnv() {
        try {
            String gasUrl = getPropStr("UNISDK_JF_GAS3_URL","");
            if(mSdkInstance!=null)
                mSdkInstance.setGasUrl(gasUrl);
        } catch (Throwable th) {
            UniSdkUtils.w(TAG, "setGasEnv Exception:" + th.getMessage());
        }
    }

    /**
     * Broadcasts a childProtectionStatusUpdate JSON with the minor status through ntExtendFunc,
     * e.g. {"methodId":"childProtectionStatusUpdate","minor_status":300}.
     */
    private void notifyCMP(int minorStatus){
        try {
            JSONObject cmpCallback = new JSONObject();
            cmpCallback.put("methodId", "childProtectionStatusUpdate");
            cmpCallback.put("minor_status", minorStatus);
            String cmpCallbackStr = cmpCallback.toString();
            UniSdkUtils.d(TAG,"onChildProtectionCallback:"+cmpCallbackStr);
            SdkMgr.getInst().ntExtendFunc(cmpCallbackStr);
        } catch (Exception cmpCallbackEx) {
            UniSdkUtils.w(TAG, "notifyCMP failed: " + cmpCallbackEx.getMessage());
        }
    }
}
