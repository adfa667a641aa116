/*
 * Singleton front for the MCount analytics agent. init configures the agent once and stores the
 * context that later events use. Most events go through logEvent, which does nothing before init
 * and starts a transaction when none is current. A map of basic info (app version, game id, udid
 * and user id) is kept here and pushed to the agent in full after each change. The login, logout,
 * API, click and third-party app methods each build a small field map and pass it on. Server API
 * calls also go to Monitor with their elapsed time.
 */
package com.netease.mpay.oversea;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.netease.mcount.ClientLogAgent;
import com.netease.mcount.MCountAgent;
import com.netease.mcount.MCountConfig;
import com.netease.mcount.MCountKeyData;
import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.trackers.TrackerConsts;

import java.util.HashMap;

public class OverseaTracker {
    /**
     * Created lazily by getInstance.
     */
    private static OverseaTracker instance;
    private Context context;
    /**
     * Makes init run only once, and gates logEvent and getTransactionId.
     */
    private boolean initialized = false;
    /**
     * The agent is always given the whole map, so a removed key is dropped by resending the map
     * without it.
     */
    private final HashMap basicEventInfo = new HashMap();

    public abstract static class TrackerKeys {
        /**
         * Computed once, when the class loads, as "quick_login".
         */
        public static final String QUICK_LOGIN_KEY = OverseaTracker.toLogName(LoginPlatform.QUICK_LOGIN);
    }

    private MCountAgent getAgent() {
        return MCountAgent.getMainInst();
    }

    private void removeBasicInfo(String str) {
        this.basicEventInfo.remove(str);
        getAgent().setBasicEventInfoMap(this.basicEventInfo);
    }

    /**
     * QUICK_LOGIN and MORE get fixed names; any other platform is logged as its numeric code in
     * decimal.
     */
    public static String toLogName(LoginPlatform loginPlatform) {
        switch (loginPlatform) {
            case QUICK_LOGIN:
                return "quick_login";
            case MORE:
                return "more";
            default:
                return String.valueOf(loginPlatform.getCode());
        }
    }

    /**
     * Clears the current id before starting, so that later events belong to a new transaction.
     */
    private void restartTransaction(Context context) {
        getAgent().clearCurrentTransactionId();
        getAgent().startTransaction(context);
    }

    public static String toDnsType(int resolverMode) {
        // Maps 1 to "http_dns", 2 to "doh" and any other mode, including 0, to "direct".
        return resolverMode != 1 ? resolverMode != 2 ? "direct" : "doh" : "http_dns";
    }

    private void putBasicInfo(String key, Object value) {
        this.basicEventInfo.put(key, value);
        getAgent().setBasicEventInfoMap(this.basicEventInfo);
    }

    public static synchronized OverseaTracker getInstance() {
        OverseaTracker overseaTracker;
        synchronized (OverseaTracker.class) {
            if (instance != null) {
                overseaTracker = instance;
            } else {
                overseaTracker = new OverseaTracker();
                instance = overseaTracker;
            }
        }
        return overseaTracker;
    }

    public void hookDialog(Dialog dialog) {
        getAgent().hookDialogViewsClicked(dialog, null);
    }

    /**
     * Only the first call takes effect; a later call with another context or other keys is
     * ignored.
     */
    public void init(Context context, String appUniqueId, String subAppKey) {
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        this.context = context;
        MCountAgent.setDebugMode(false);
        MCountConfig build = new MCountConfig.Builder().subAppKey(subAppKey).appUniqueId(appUniqueId).mapFileName("mcount_mpay_oversea.json").build();
        ClientLogAgent inst = ClientLogAgent.getInst();
        inst.updateConfig(build);
        new MCountKeyData(TrackerConsts.TRACKER_URL);
    }

    /**
     * Sent as an api_entry event whose type is the API name. Like every logEvent call, it is
     * dropped before init.
     */
    public void logApiEntry(String apiName) {
        HashMap hashMap = new HashMap();
        hashMap.put("type", apiName);
        getInstance().logEvent(this.context, "api_entry", hashMap);
    }

    public void logApiEntryInNewTransaction(String apiName) {
        // Restarting first puts this entry, and the events after it, in a fresh transaction.
        getInstance().restartTransaction(this.context);
        HashMap hashMap = new HashMap();
        hashMap.put("type", apiName);
        getInstance().logEvent(this.context, "api_entry", hashMap);
    }

    public void logClick(Context context, String page, String button) {
        // Drops events with an empty page or button name. This call goes straight to the agent,
        // without logEvent's init check or transaction start.
        if (TextUtils.isEmpty(page) || TextUtils.isEmpty(button)) {
            return;
        }
        HashMap hashtable = new HashMap();
        hashtable.put("page_name", page);
        hashtable.put("button_name", button);
        getAgent().logEvent(context, "click", hashtable);
    }

    public void logLoginFinish(Integer loginType, String returnValue) {
        // account_num is read from the user store at the time of the call. login_type is left out
        // when it is null.
        int accountCount = SdkContext.getUserStore().getAccountCount();
        HashMap hashMap = new HashMap();
        hashMap.put("result", returnValue);
        if (loginType != null) {
            hashMap.put("login_type", String.valueOf(loginType));
        }
        hashMap.put("account_num", Integer.valueOf(accountCount));
        getInstance().logEvent(this.context, "login_finish", hashMap);
    }

    public void logLoginStart() {
        getInstance().logEvent(this.context, "login_start", (HashMap) null);
    }

    public void logLogout(String sdkLogoutCause) {
        HashMap hashMap = new HashMap();
        hashMap.put("logout_type", sdkLogoutCause);
        getInstance().logEvent(this.context, "logout", hashMap);
    }

    public void logThirdAppError(String scene, LoginPlatform platform, Integer errorCode, String errorMsg) {
        logThirdAppEvent(scene, platform, "error", errorCode, errorMsg, null);
    }

    public void logThirdAppEvent(String scene, LoginPlatform platform, String result, Integer errorCode, String errorMsg, String extraData) {
        // Null platforms and platforms marked special are not reported.
        if (platform == null || platform.isSpecial()) {
            return;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("app", Integer.toString(platform.getCode()));
        hashMap.put("scene", scene);
        hashMap.put("result", result);
        // Null error fields and extra data are still stored, as keys with null values.
        hashMap.put("error_code", errorCode);
        hashMap.put("error_msg", errorMsg);
        hashMap.put("extradata", extraData);
        logEvent(this.context, "third_app", hashMap);
    }

    public void logViewClicked(Context context, String buttonName) {
        // Walks down ContextWrapper base contexts until it finds an MpayActivity, whose track name
        // becomes the page name. If no MpayActivity is found, only a warning is logged.
        if (context instanceof MpayActivity) {
            logClick(context, ((MpayActivity) context).getTrackName(context), buttonName);
            return;
        }
        if (context instanceof ContextWrapper) {
            logViewClicked(((ContextWrapper) context).getBaseContext(), buttonName);
            return;
        }
        String str = context == null ? "context is null" : context.getClass().getSimpleName() + " is not MpayActivity";
        Logger2.warn("logViewClickedEvent: " + str);
    }

    public void setAppUniqueId(String appId) {
        getAgent().setAppUniqueId(appId);
    }

    public void setBasicInfo(String appVer, String gameId, String udid) {
        // Clearing first also drops user_id, so setUserId has to be called again after this.
        this.basicEventInfo.clear();
        this.basicEventInfo.put("app_ver", appVer);
        this.basicEventInfo.put("game_id", gameId);
        this.basicEventInfo.put("udid", udid);
        getAgent().setBasicEventInfoMap(this.basicEventInfo);
    }

    /**
     * Null removes user_id from the shared map instead of storing a null value.
     */
    public synchronized void setUserId(String uid) {
        if (uid != null) {
            putBasicInfo("user_id", uid);
        } else {
            removeBasicInfo("user_id");
        }
    }

    public String getLibTag() {
        return getAgent().getLibTag();
    }

    public String getAppKey() {
        return getAgent().getAppKey();
    }

    public String getTransactionId() {
        // Returns null before init without touching the agent.
        if (!this.initialized) {
            return null;
        }
        return getAgent().getCurrentTransactionId();
    }

    public void logServerApi(String url, long timestamp, int rsp_status, int rspCode, String host, boolean hitCache, String resolverAddress, int resolverMode) {
        // timestamp must come from SystemClock.elapsedRealtime when the request started; a start
        // of 10000 and a current 10250 give a response time of 250 ms.
        long id = SystemClock.elapsedRealtime() - timestamp;
        HashMap hashMap = new HashMap();
        hashMap.put("url", url);
        hashMap.put("response_time", Long.valueOf(id));
        hashMap.put("status", Integer.valueOf(rsp_status));
        // http_dns holds the hitCache flag, not the resolver mode.
        hashMap.put("http_dns", Boolean.valueOf(hitCache));
        getInstance().logEvent(this.context, "server_api", hashMap);
        // Monitor gets the same elapsed time, plus the host, response code and resolver address,
        // with the resolver mode named through toDnsType.
        Monitor.getInstance().traceServerAPi("", host, rsp_status, rspCode, url, resolverAddress, toDnsType(resolverMode), hitCache, id);
    }

    public void logThirdAppRequest(String scene, LoginPlatform platform) {
        logThirdAppEvent(scene, platform, null, null, null, null);
    }

    public void logThirdAppSuccess(String scene, LoginPlatform platform) {
        logThirdAppEvent(scene, platform, "success", null, null, null);
    }

    public void logThirdAppFail(String scene, LoginPlatform platform, Integer errorCode, String errorMsg) {
        logThirdAppEvent(scene, platform, "fail", errorCode, errorMsg, null);
    }

    public void logPageSwitch(Context context, String pageName) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        getAgent().logPageSwitch(context, pageName);
    }

    public void logEvent(Context context, String eventName, HashMap pairs) {
        // Events before init are dropped, not queued.
        if (!this.initialized) {
            return;
        }
        // Starts a transaction lazily, so the first event after init has one.
        if (getTransactionId() == null) {
            getAgent().startTransaction(context);
        }
        getAgent().logEvent(context, eventName, pairs);
    }

    public void trackViewClicked(View view, String viewDesc) {
        getAgent().trackViewClicked(view, viewDesc);
    }
}
