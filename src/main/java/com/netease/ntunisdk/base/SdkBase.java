/*
 * Base class that every channel plug-in extends, and the hub that the main channel runs. Props
 * live in one concurrent map that backs getPropStr, getPropInt and hasFeature. addPlugin files
 * plug-ins into two maps and points them at the main channel. Each nt... request goes to this
 * channel, and for init, lifecycle, share, tracking and extendFunc also to the plug-ins. Answers
 * go through callListener, which reads only the main channel's listener table, so a plug-in's
 * answer reaches the game as if the main channel had sent it. ntInit sets up the PAY, UniSDK and
 * LOG queues that orders, logs and the device-info upload use.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.mcount.DRPFAgent;
import com.netease.ntunisdk.base.canary.CanaryRegisterSDK;
import com.netease.ntunisdk.base.canary.api.HTTPQueueConfig;
import com.netease.ntunisdk.base.function.ExtendFunc;
import com.netease.ntunisdk.base.model.JsonContext;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.base.utils.HTTPCallback;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.base.utils.StrUtil;
import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.ICanaryControl;
import com.netease.ntunisdk.modules.canary.Proxy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel plug-in, and the frame that joins them: SdkMgr creates the main channel and hands it
 * the other plug-ins named in the config asset. The main channel keeps the second channels
 * (INNER_MODE_SECOND_CHANNEL) in sdkInstMap and the login channels in loginSdkInstMap, fans
 * init, lifecycle, share and extendFunc out to them, hands the activity's lifecycle on to the
 * modules (ModulesManager), and answers the game through the listeners it holds. A plug-in answers
 * with the inherited loginDone, checkOrderDone, shareFinished, extendFuncCall..., which reach the
 * main channel's listeners.
 */
public abstract class SdkBase implements GamerInterface {
    /**
     * Log tag, also passed as the source name to ModulesManager.addModuleCallback and extendFunc.
     */
    private static final String TAG = "UniSDK Base";

    /** Init state: the main channel's code is parked until the plug-ins have answered. */
    private static final int INIT_PARK = -2;
    /** Init state: the plug-ins have answered, the main channel's code goes through at once. */
    private static final int INIT_DELIVER = -1;

    /** Set once the game has named its player's region (changeLocationFromGame). */
    public static boolean hasChangeLocation = false;

    /**
     * sdkBaseRunOnUiThread and the device-info reply test whether this context is an Activity, and
     * the queues and SharedPreferences are opened with it.
     */
    protected Context myCtx;
    /** Second channels by channel name. */
    protected Map<String, SdkBase> sdkInstMap = new LinkedHashMap<>();
    /** Login channels by channel name. */
    protected Map<String, SdkBase> loginSdkInstMap = new LinkedHashMap<>();

    /**
     * A ConcurrentHashMap, because the DevInfo worker thread writes into it while the game reads;
     * such a map holds no null keys or values, hence the null handling in getPropStr and
     * setPropStr.
     */
    private final Map<String, String> props = new ConcurrentHashMap<>();
    /**
     * One listener per listener interface, keyed by its Class; only the main channel's table is
     * ever read, by callListener.
     */
    private final Map<Class<?>, Object> listeners = new ConcurrentHashMap<>();
    /**
     * The thread choice each listener was set with: 1 runs it through sdkBaseRunOnUiThread, and
     * any other value runs it on the answering thread.
     */
    private final Map<Class<?>, Integer> listenerTypes = new ConcurrentHashMap<>();

    /** The main channel that holds this plug-in; null for the main channel itself. */
    private SdkBase mainInst;

    /**
     * Set true once this channel's init has answered, by ntInit for the main channel and for
     * plug-ins alike; nothing here sets it back.
     */
    protected boolean hasInit = false;
    /** INIT_PARK, INIT_DELIVER, or the main channel's code once it is parked or delivered. */
    private final AtomicInteger initState = new AtomicInteger(INIT_PARK);
    /**
     * Wall-clock ms of the last ntInit; together with initFinishTime it gives init_cost in
     * getDetectData.
     */
    private long initStartTime;
    private long initFinishTime;
    /**
     * Name of the module that takes the web view's requests in internalExtendFunc.
     */
    private static final String WEBVIEW_MODULE = "ngWebViewGeneral";
    /** The module callback that hands the web view module's answers to extendFuncCall; -1 until one is sent. */
    private int webViewCallbackId = -1;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    // ------------------------------------------------------------------ what each plug-in is

    public abstract void init(OnFinishInitListener listener);

    /**
     * Called by ntLogin right after the canary listener is registered, so the channel's login does
     * not wait for the config.
     */
    public abstract void login();

    public abstract void logout();

    /**
     * Reached from ntCheckOrder, from continueOrderSetting, and from JfGas once it stores the
     * server's sn as the order id; the channel answers through checkOrderDone.
     */
    public abstract void checkOrder(OrderInfo order);

    public abstract void upLoadUserInfo();

    public abstract void openManager();

    /**
     * The name is the key in sdkInstMap and loginSdkInstMap, the target of a request's "channel"
     * field and the fallback of getAppChannel; addPlugin leaves out a plug-in whose name is empty.
     */
    public abstract String getChannel();

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    /**
     * "" unless a channel overrides it; getSDKVersion(channel) returns this for the channel's own
     * name.
     */
    public String getSDKVersion() {
        return "";
    }

    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    /** A JSON request {"methodId":..., "channel":...}; a plug-in answers with extendFuncCall. */
    public void extendFunc(String json) {
        // The default only logs. A request without "channel" reaches every channel, so each
        // override must ignore methodIds it does not know.
        UniSdkUtils.d(TAG, getChannel() + " extendFunc not handled: " + json);
    }

    public void extendFunc(String json, Object... args) {
        UniSdkUtils.d(TAG, getChannel() + " extendFunc(args) not handled: " + json);
    }

    /**
     * The default answers false at once, and that reaches the main channel's OnShareListener
     * through shareFinished.
     */
    public void share(ShareInfo shareInfo) {
        UniSdkUtils.w(TAG, getChannel() + " has no share");
        shareFinished(false);
    }

    /** The name of the channel that this plug-in routes the share to, or "" for none. */
    protected String specialShareChannel(ShareInfo shareInfo) {
        // "" makes ntShare pass this plug-in by; a non-empty name claims the share.
        return "";
    }

    /**
     * ntHasPlatform asks this channel and every plug-in, so false here only means this one channel
     * lacks it.
     */
    public boolean hasPlatform(String platform) {
        return false;
    }

    /**
     * Does nothing by default; ntTrackCustomEvent calls it on every channel.
     */
    protected void trackCustomEvent(String event, String data) {
    }

    /**
     * ntGameLoginSuccess calls it on this channel and on every plug-in.
     */
    protected void gameLoginSuccess() {
    }

    /** Reads the plug-in's own keys of the config asset (with doConfigVal). */
    protected void doSepcialConfigVal(JSONObject json) {
    }

    /** Shows the channel's anti-addiction notice; false when the channel has none. */
    protected boolean showAASDialog(String message, String extra) {
        return false;
    }

    /** Shows the channel's exit view; false when it has none. */
    public boolean openExitView() {
        // false makes ntOpenExitView call OnExitListener.onOpenExitViewFailed; true means the
        // channel shows its own view.
        return false;
    }

    public void switchAccount() {
        UniSdkUtils.w(TAG, getChannel() + " has no switchAccount");
    }

    public void guestBind() {
        UniSdkUtils.w(TAG, getChannel() + " has no guestBind");
    }

    public boolean isBinded(String authType) {
        return false;
    }

    public void setDebugMode(boolean debug) {
        // UniSdkUtils.isDebug is static, so this switches debug logging for every channel, and
        // SDKPharos.setContext hands it on to the probe.
        UniSdkUtils.isDebug = debug;
    }

    public String getDeviceId() {
        // The device id is the UDID that getUdid reads through UniSdkUtils.
        return getUdid();
    }

    public int getAuthType() {
        return 0;
    }

    public String getAuthTypeName() {
        return "";
    }

    public void setFloatBtnVisible(boolean visible) {
    }

    /**
     * Sends one DRPF event to the telemetry hub (DRPFAgent): a JSON object that names its
     * "project", "source" and "type" and goes out whole. 0 once handed on, -1 for no JSON object.
     */
    public int DRPF(String json) {
        // Text that parses as a JSON object is handed on whole, and a missing "project", "source"
        // or "type" goes as "": {"project":"p","type":"t"} sends source "". Only text that is not
        // a JSON object returns -1.
        try {
            JSONObject event = new JSONObject(json);
            DRPFAgent.getInst().sendDrpf(event, event.optString("project"), event.optString("source"),
                    event.optString("type"));
            return 0;
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "DRPF: not JSON: " + json);
            return -1;
        }
    }

    /**
     * These rank, achievement and friend defaults only warn; no listener is called, so the game's
     * QueryRankListener or QueryFriendListener hears nothing unless a channel overrides them.
     */
    public void updateRank(String rankId, double score) {
        UniSdkUtils.w(TAG, getChannel() + " has no updateRank");
    }

    public void displayLeaderboard(String rankId) {
        UniSdkUtils.w(TAG, getChannel() + " has no displayLeaderboard");
    }

    public void queryRank(QueryRankInfo queryRankInfo) {
        UniSdkUtils.w(TAG, getChannel() + " has no queryRank");
    }

    public void updateAchievement(String achievementId, int value) {
        UniSdkUtils.w(TAG, getChannel() + " has no updateAchievement");
    }

    public void displayAchievement() {
        UniSdkUtils.w(TAG, getChannel() + " has no displayAchievement");
    }

    public void updateEvent(String eventId, int value) {
        UniSdkUtils.w(TAG, getChannel() + " has no updateEvent");
    }

    public void displayQuests(int[] questMask) {
        UniSdkUtils.w(TAG, getChannel() + " has no displayQuests");
    }

    public void queryFriendList() {
        UniSdkUtils.w(TAG, getChannel() + " has no queryFriendList");
    }

    public void queryFriendListInGame() {
        UniSdkUtils.w(TAG, getChannel() + " has no queryFriendListInGame");
    }

    public void queryAvailablesInvitees() {
        UniSdkUtils.w(TAG, getChannel() + " has no queryAvailablesInvitees");
    }

    public void queryMyAccount() {
        UniSdkUtils.w(TAG, getChannel() + " has no queryMyAccount");
    }

    /** Called when the player taps the startup splash away. */
    protected void onClickSplashDone() {
        // Hooked to the second startup splash that ntInit shows after a successful init; the
        // default only logs.
        UniSdkUtils.d(TAG, "onClickSplashDone");
    }

    /**
     * Each handleOn... call runs the main channel's hook first, then every plug-in's hook, then
     * the modules'.
     */
    public void sdkOnPause() {
    }

    public void sdkOnResume() {
    }

    public void sdkOnStart() {
    }

    public void sdkOnRestart() {
    }

    public void sdkOnStop() {
    }

    public void sdkOnNewIntent(Intent intent) {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void sdkOnWindowFocusChanged(boolean hasFocus) {
    }

    // ------------------------------------------------------------------ props and features

    @Override
    public String getPropStr(String key) {
        // ConcurrentHashMap.get throws on a null key, so a null key is answered with null here.
        return key == null ? null : props.get(key);
    }

    @Override
    public String getPropStr(String key, String defaultValue) {
        // Only an absent key gives the default; a stored "" comes back as "".
        String v = getPropStr(key);
        return v == null ? defaultValue : v;
    }

    /** A null value removes the key. */
    @Override
    public void setPropStr(String key, String value) {
        // A null key is ignored, because the map cannot hold it.
        if (key == null) {
            return;
        }
        // The map cannot hold null values either, so null means removal; resetCommonProp relies on
        // this.
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    @Override
    public int getPropInt(String key, int defaultValue) {
        // An absent or empty value gives the default at once.
        String v = getPropStr(key);
        if (TextUtils.isEmpty(v)) {
            return defaultValue;
        }
        try {
            // The text is trimmed before parsing: " 12 " gives 12, while "1.0" or "true" fail and
            // give the default.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public void setPropInt(String key, int value) {
        // Stored as decimal text, so getPropStr reads "1" for 1.
        setPropStr(key, String.valueOf(value));
    }

    /** A feature is a prop of 1 (on) or 0, so setPropInt(key, 1) sets it too. */
    public void setFeature(String key, boolean on) {
        setPropInt(key, on ? 1 : 0);
    }

    @Override
    public boolean hasFeature(String key) {
        // Only exactly 1 counts as on: 0, 2, a missing key or unparsable text all read as off.
        return getPropInt(key, 0) == 1;
    }

    /** The game's player info: USERINFO_UID, USERINFO_NAME, USERINFO_HOSTID... */
    @Override
    public void setUserInfo(String key, String value) {
        // Player info shares the prop map, so getPropStr reads it back under the same key, such as
        // the USERINFO_AID that JfGas needs.
        setPropStr(key, value);
    }

    /** Stores the key when the config asset has it, through StrUtil.validate. */
    protected void doConfigVal(JSONObject json, String key) {
        if (json != null && json.has(key)) {
            // optString turns numbers and booleans into their text before StrUtil.validate sees
            // them.
            setPropStr(key, StrUtil.validate(json.optString(key)));
        }
    }

    /**
     * Takes the config asset: the main channel takes every plain value as a prop; every plug-in
     * then reads its own keys.
     */
    void loadConfig(JSONObject config, boolean isMain) {
        // Only the main channel copies the whole asset; a plug-in gets just doSepcialConfigVal, so
        // it takes only the keys it reads itself.
        if (isMain) {
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = config.opt(key);
                // Nested objects, arrays and JSON null are skipped; only strings, numbers and
                // booleans become props.
                if (v instanceof String || v instanceof Number || v instanceof Boolean) {
                    doConfigVal(config, key);
                }
            }
            // Either flag at 1 turns debug logging on for every channel, and nothing here turns it
            // off again.
            if (getPropInt("DEBUG_MODE", 0) == 1 || getPropInt("DEBUG_LOG", 0) == 1) {
                UniSdkUtils.isDebug = true;
            }
        }
        // Runs after the copy, so on the main channel its own keys are read with every plain prop
        // already stored.
        doSepcialConfigVal(config);
    }

    protected void setLoginStat(int stat) {
        // hasLogin tests for LOGIN_STAT 1, and any other value reads as logged out.
        setPropInt("LOGIN_STAT", stat);
    }

    @Override
    public boolean hasLogin() {
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    /** Clears the login props of the last account. */
    public void resetCommonProp() {
        // These keys are removed rather than set to "", so getPropStr returns null for them until
        // the next login stores them; USERINFO_... props are left as they were.
        setPropStr("UIN", null);
        setPropStr("SESSION", null);
        setPropStr("TIMESTAMP", null);
        setPropStr("REFRESH_TOKEN", null);
        setPropStr("UNISDK_JF_GAS_TOKEN", null);
        setLoginStat(0);
    }

    /**
     * Adds one field to the sauth JSON (prop SAUTH_JSON) that the login server is given; with
     * encode the value is Base64-encoded.
     */
    public void setJFSauth(String key, String value, boolean encode) {
        try {
            // Read-modify-write of the stored JSON text: an absent prop starts from {}, and an
            // earlier field with the same key is replaced.
            JSONObject sauth = new JSONObject(getPropStr("SAUTH_JSON", "{}"));
            // With encode, "ab" is stored as "YWI="; a null value puts null, which removes the key
            // from the JSON.
            sauth.put(key, encode && value != null
                    ? android.util.Base64.encodeToString(value.getBytes("UTF-8"), android.util.Base64.NO_WRAP) : value);
            setPropStr("SAUTH_JSON", sauth.toString());
        } catch (Exception e) {
            // A stored value that is not JSON lands here and leaves SAUTH_JSON unchanged.
            UniSdkUtils.w(TAG, "setJFSauth: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ channel info

    public Context getMyCtx() {
        return myCtx;
    }

    @Override
    public String getAppChannel() {
        String appChannel = getPropStr("APP_CHANNEL");
        // An empty or absent APP_CHANNEL falls back to the channel name.
        return TextUtils.isEmpty(appChannel) ? getChannel() : appChannel;
    }

    @Override
    public String getPlatform() {
        return "ad";
    }

    @Override
    public String getUdid() {
        // Read through UniSdkUtils with this channel's context on each call.
        return UniSdkUtils.getDeviceUDID(myCtx);
    }

    /** The SDK version of the named channel: this one or one of its plug-ins. */
    @Override
    public String getSDKVersion(String channel) {
        // null, or this channel's own name, gives this channel's version.
        if (channel == null || channel.equals(getChannel())) {
            return getSDKVersion();
        }
        // A name found neither here nor in either plug-in map gives "".
        SdkBase inst = getAllSdkInstMap().get(channel);
        return inst == null ? "" : inst.getSDKVersion();
    }

    /** The second channel that the product names an id for, else this channel. */
    @Override
    public String getPayChannelByPid(String pid) {
        // Only second channels are searched, in the order they were added. If the product names
        // none of them, the order pays through this channel.
        String ch = OrderInfo.payChannelOf(pid, sdkInstMap.keySet());
        return ch == null ? getChannel() : ch;
    }

    public Map<String, SdkBase> getSdkInstMap() {
        return sdkInstMap;
    }

    public Map<String, SdkBase> getLoginSdkInstMap() {
        return loginSdkInstMap;
    }

    /** Second and login channels together. */
    public Map<String, SdkBase> getAllSdkInstMap() {
        // A fresh copy on each call: second channels first, then login channels, and a login
        // channel overwrites a second channel of the same name.
        Map<String, SdkBase> all = new LinkedHashMap<>(sdkInstMap);
        all.putAll(loginSdkInstMap);
        return all;
    }

    /** Files the plug-in by its kind; a plug-in without a channel name stays out. */
    void addPlugin(SdkBase plugin) {
        String channel = plugin.getChannel();
        // A plug-in without a name could not be found by channel, so it is kept out of both maps.
        if (TextUtils.isEmpty(channel)) {
            UniSdkUtils.w(TAG, plugin.getClass().getName() + " has no channel name, left out");
            return;
        }
        // From here on, this plug-in's answers reach the main channel's listeners through main().
        plugin.mainInst = this;
        // The plug-in's own props decide its map, so INNER_MODE_SECOND_CHANNEL must already be set
        // on it; a later plug-in with the same name replaces the earlier one.
        if (plugin.hasFeature("INNER_MODE_SECOND_CHANNEL")) {
            sdkInstMap.put(channel, plugin);
        } else {
            loginSdkInstMap.put(channel, plugin);
        }
    }

    /** The plug-ins that addPlugin filed: each stands in one of the two maps, never the main channel. */
    private Collection<SdkBase> plugins() {
        // Built from a fresh copy, so a plug-in added during a loop is not seen by that loop, and
        // a name found in both maps appears once.
        return getAllSdkInstMap().values();
    }

    /** The main channel, whose listeners answer the game. */
    private SdkBase main() {
        // A null mainInst marks the main channel, which answers with its own listeners.
        return mainInst != null ? mainInst : this;
    }

    // ------------------------------------------------------------------ listeners

    private interface Call<T> {
        /**
         * The one call to make on a listener, so callListener can wrap it for the right thread.
         */
        void to(T listener);
    }

    /**
     * Stored on the instance it is called on; only the main channel's table is read, so a listener
     * set on a plug-in is never called.
     */
    private void setListener(Class<?> kind, Object listener, int type) {
        if (listener == null) {
            // A null listener removes the listener; its old type stays behind but is only read
            // together with a listener.
            listeners.remove(kind);
        } else {
            listeners.put(kind, listener);
            listenerTypes.put(kind, type);
        }
    }

    /** Hands the answer to the main channel's listener of that kind, on the thread it asked for. */
    @SuppressWarnings("unchecked")
    private <T> void callListener(Class<T> kind, final Call<T> call) {
        SdkBase main = main();
        final T listener = (T) main.listeners.get(kind);
        // Without a listener the answer is only logged; it is not kept for a listener set later.
        if (listener == null) {
            UniSdkUtils.w(TAG, "no " + kind.getSimpleName() + " set");
            return;
        }
        Integer type = main.listenerTypes.get(kind);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                call.to(listener);
            }
        };
        // Type 1 goes through the main channel's sdkBaseRunOnUiThread. Otherwise a login answer
        // from a network thread, with type 0, reaches the game on that same thread.
        if (type != null && type == 1) {
            main.sdkBaseRunOnUiThread(r);
        } else {
            r.run();
        }
    }

    @Override
    public void setLoginListener(OnLoginDoneListener listener, int type) {
        setListener(OnLoginDoneListener.class, listener, type);
    }

    @Override
    public void setLogoutListener(OnLogoutDoneListener listener, int type) {
        setListener(OnLogoutDoneListener.class, listener, type);
    }

    @Override
    public void setOrderListener(OnOrderCheckListener listener, int type) {
        setListener(OnOrderCheckListener.class, listener, type);
    }

    @Override
    public void setContinueListener(OnContinueListener listener, int type) {
        setListener(OnContinueListener.class, listener, type);
    }

    @Override
    public void setExitListener(OnExitListener listener, int type) {
        setListener(OnExitListener.class, listener, type);
    }

    @Override
    public void setQueryFriendListener(QueryFriendListener listener, int type) {
        setListener(QueryFriendListener.class, listener, type);
    }

    @Override
    public void setQueryRankListener(QueryRankListener listener, int type) {
        setListener(QueryRankListener.class, listener, type);
    }

    @Override
    public void setWebViewListener(OnWebViewListener listener, int type) {
        setListener(OnWebViewListener.class, listener, type);
    }

    @Override
    public void setExtendFuncListener(OnExtendFuncListener listener, int type) {
        setListener(OnExtendFuncListener.class, listener, type);
    }

    @Override
    public void setQRCodeListener(OnQRCodeListener listener, int type) {
        setListener(OnQRCodeListener.class, listener, type);
    }

    @Override
    public void setCodeScannerListener(OnCodeScannerListener listener, int type) {
        setListener(OnCodeScannerListener.class, listener, type);
    }

    @Override
    public void setVerifyListener(OnVerifyListener listener, int type) {
        setListener(OnVerifyListener.class, listener, type);
    }

    @Override
    public void setOnProtocolFinishListener(OnProtocolFinishListener listener, int type) {
        setListener(OnProtocolFinishListener.class, listener, type);
    }

    @Override
    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener listener, int type) {
        setListener(OnQuerySkuDetailsListener.class, listener, type);
    }

    @Override
    public void setShareListener(OnShareListener listener, int type) {
        setListener(OnShareListener.class, listener, type);
    }

    // ------------------------------------------------------------------ answers of the plug-ins

    public void loginDone(final int code) {
        // Goes straight on to jfCheckRealNameDone; it leaves LOGIN_STAT alone, so hasLogin reads
        // whatever setLoginStat last stored.
        UniSdkUtils.i(TAG, getChannel() + " loginDone: " + code);
        jfCheckRealNameDone(code);
    }

    /** The last step of a login: the game hears the code. */
    public void jfCheckRealNameDone(final int code) {
        callListener(OnLoginDoneListener.class, new Call<OnLoginDoneListener>() {
            @Override
            public void to(OnLoginDoneListener l) {
                l.loginDone(code);
            }
        });
    }

    public void logoutDone(final int code) {
        UniSdkUtils.i(TAG, getChannel() + " logoutDone: " + code);
        callListener(OnLogoutDoneListener.class, new Call<OnLogoutDoneListener>() {
            @Override
            public void to(OnLogoutDoneListener l) {
                l.logoutDone(code);
            }
        });
    }

    public void checkOrderDone(final OrderInfo order) {
        // The order's id and status are read for the log before the listener is called.
        UniSdkUtils.i(TAG, getChannel() + " checkOrderDone: " + order.getOrderId() + " status " + order.getOrderStatus());
        callListener(OnOrderCheckListener.class, new Call<OnOrderCheckListener>() {
            @Override
            public void to(OnOrderCheckListener l) {
                l.orderCheckDone(order);
            }
        });
    }

    public void shareFinished(final boolean success) {
        UniSdkUtils.i(TAG, getChannel() + " shareFinished: " + success);
        callListener(OnShareListener.class, new Call<OnShareListener>() {
            @Override
            public void to(OnShareListener l) {
                l.onShareFinished(success);
            }
        });
    }

    /**
     * The JSON text reaches the game unchanged; the web view module's answers arrive here too,
     * through the callback that internalExtendFunc registers.
     */
    public void extendFuncCall(final String json) {
        UniSdkUtils.d(TAG, getChannel() + " extendFuncCall: " + json);
        callListener(OnExtendFuncListener.class, new Call<OnExtendFuncListener>() {
            @Override
            public void to(OnExtendFuncListener l) {
                l.onExtendFuncCall(json);
            }
        });
    }

    /**
     * A null Boolean reads as false, here and in updateAchievementFinished.
     */
    public void updateRankFinished(final Boolean success) {
        callListener(QueryRankListener.class, new Call<QueryRankListener>() {
            @Override
            public void to(QueryRankListener l) {
                l.onUpdateRankFinished(Boolean.TRUE.equals(success));
            }
        });
    }

    public void updateAchievementFinished(final Boolean success) {
        callListener(QueryRankListener.class, new Call<QueryRankListener>() {
            @Override
            public void to(QueryRankListener l) {
                l.onUpdateAchievement(Boolean.TRUE.equals(success));
            }
        });
    }

    public void queryFriendListFinished(final List<AccountInfo> friends) {
        callListener(QueryFriendListener.class, new Call<QueryFriendListener>() {
            @Override
            public void to(QueryFriendListener l) {
                l.onQueryFriendListFinished(friends);
            }
        });
    }

    public void queryFriendListInGameFinished(final List<AccountInfo> friends) {
        callListener(QueryFriendListener.class, new Call<QueryFriendListener>() {
            @Override
            public void to(QueryFriendListener l) {
                l.onQueryFriendListInGameFinished(friends);
            }
        });
    }

    public void queryAvailablesInviteesFinished(final List<AccountInfo> invitees) {
        callListener(QueryFriendListener.class, new Call<QueryFriendListener>() {
            @Override
            public void to(QueryFriendListener l) {
                l.onQueryAvailablesInviteesFinished(invitees);
            }
        });
    }

    public void queryMyAccountFinished(final AccountInfo mySelf) {
        callListener(QueryFriendListener.class, new Call<QueryFriendListener>() {
            @Override
            public void to(QueryFriendListener l) {
                l.onQueryMyAccountFinished(mySelf);
            }
        });
    }

    /** A web page's native call (action, data) for the game. */
    void webViewNativeCall(final String action, final String data) {
        // action and data arrive as the listener's templateId and message.
        callListener(OnWebViewListener.class, new Call<OnWebViewListener>() {
            @Override
            public void to(OnWebViewListener l) {
                l.OnWebViewNativeCall(action, data);
            }
        });
    }

    /**
     * Sends one client-log record (a JSON object) through the LOG queue to the client-log server
     * (JF_CLIENT_LOG_URL, under EB JF_OVERSEA_CLIENT_LOG_URL where set), signed with JF_LOG_KEY;
     * without a key or a server it is only logged. While the game has yet to name its player's
     * region (ENABLE_CHANGE_LOCATION), records wait under "clientlog" until changeLocationFromGame
     * sends them to the region's server.
     */
    public void saveClientLog(String tag, String json) {
        // Every record is logged first, whether or not it is sent.
        UniSdkUtils.d(TAG, "clientlog " + (tag == null ? "" : tag + " ") + json);
        // Key and URLs come from the main channel's props, so a plug-in's records go to the same
        // server.
        SdkBase main = main();
        String key = main.getPropStr("JF_LOG_KEY");
        String url = main.getPropStr("JF_CLIENT_LOG_URL");
        // With EB at 1, a non-empty oversea URL replaces JF_CLIENT_LOG_URL; an empty one leaves
        // the default.
        if (main.getPropInt("EB", -1) == 1 && !TextUtils.isEmpty(main.getPropStr("JF_OVERSEA_CLIENT_LOG_URL"))) {
            url = main.getPropStr("JF_OVERSEA_CLIENT_LOG_URL");
        }
        // A missing key, server or record ends here after the log line, and nothing is queued.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(url) || json == null) {
            return;
        }
        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = "POST";
        item.url = url;
        item.transParam = "JF_CLIENT_LOG_URL";
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        try {
            // The HMAC covers the exact json string, so the body set below must be that same text.
            headers.put("Gas3-Clientlog-Signature", Crypto.hmacSHA256Signature(key, json));
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "saveClientLog: " + e.getMessage());
            return;
        }
        item.setHeaders(headers);
        item.setBody(json);
        // hasChangeLocation is static, so one region choice releases records for every channel.
        if (main.hasFeature("ENABLE_CHANGE_LOCATION") && !hasChangeLocation) {
            HTTPQueue.getInstance("LOG").addItemDelay(item, "clientlog");
        } else {
            HTTPQueue.getInstance("LOG").addItem(item);
        }
    }

    /**
     * An order held for a step before the pay (the AI detect) goes on to the channel's pay; with
     * autoRegProduct a product the game has not registered is registered under its own id.
     */
    public void continueOrderSetting(OrderInfo order, boolean autoRegProduct) {
        // An empty name marks an unregistered product: "gold_60" is registered with the name
        // "gold_60" and price 0 before the pay.
        if (autoRegProduct && TextUtils.isEmpty(order.getProductName())) {
            OrderInfo.regProduct(order.getProductId(), order.getProductId(), 0f, 0);
        }
        // The held order goes to this channel's pay, and the answer comes back through
        // checkOrderDone.
        checkOrder(order);
    }

    public void sdkBaseRunOnUiThread(Runnable r) {
        // An Activity's runOnUiThread runs at once when already on the UI thread, and posts
        // otherwise.
        if (myCtx instanceof Activity) {
            ((Activity) myCtx).runOnUiThread(r);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            // Without an Activity, a call already on the main looper's thread runs in place.
            r.run();
        } else {
            // Calls from any other thread are posted to the main looper.
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    // ------------------------------------------------------------------ init

    /**
     * Inits the main channel and every plug-in; the listener hears once, with the main channel's
     * code, after all of them have answered.
     */
    @Override
    public void ntInit(final OnFinishInitListener callback) {
        UniSdkUtils.i(TAG, getChannel() + " ntInit");
        // Start time for the init_cost that getDetectData adds.
        initStartTime = System.currentTimeMillis();
        // A new ntInit parks again, so its own answers are awaited afresh.
        initState.set(INIT_PARK);
        // The queues come first, so the device-info upload that collectDevInfo starts lands in a
        // UniSDK queue that is already set up.
        initHTTPQueues();
        initCanaryControl();
        collectDevInfo();
        // The plug-ins are counted before any init starts; one added later is not waited for.
        final Collection<SdkBase> subs = plugins();
        init(new OnFinishInitListener() {
            @Override
            public void finishInit(int retCode) {
                initFinishTime = System.currentTimeMillis();
                UniSdkUtils.d(TAG, getChannel() + " ntInit code: " + retCode);
                // 0 and 2 are success codes reported as event 37; all others as 7. A success also
                // shows the second startup splash (on an activity only).
                if (retCode == 0 || retCode == 2) {
                    UniSdkUtils.d(TAG, "StartupDialog.popStartupSecond");
                    StartupDialog.popStartupSecond(myCtx, new StartupDialog.OnClickSplashFinishListener() {
                        @Override
                        public void onClickSplash() {
                            onClickSplashDone();
                        }
                    });
                    sendDetectData(getDetectData(37, retCode, ""));
                } else {
                    sendDetectData(getDetectData(7, retCode, ""));
                }
                hasInit = true;
                // Runs after the detect record and the splash; whether the game hears the code now
                // or later is decided by mainInitDone.
                mainInitDone(callback, retCode);
            }
        });
        // With no plug-ins, a 0-left answer is posted, so the main channel's code is delivered as
        // soon as it arrives, or at once if it already has.
        if (subs.isEmpty()) {
            sdkBaseRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    subInitDone(callback, 0);
                }
            });
            return;
        }
        // Counts down from the number of plug-ins; the answer that brings it to 0 releases the
        // parked code.
        final AtomicInteger left = new AtomicInteger(subs.size());
        for (final SdkBase sub : subs) {
            try {
                sub.init(new OnFinishInitListener() {
                    @Override
                    public void finishInit(int code) {
                        UniSdkUtils.d(TAG, sub.getChannel() + " init code: " + code);
                        // The plug-in's hasInit is set whatever code it answers.
                        sub.hasInit = true;
                        subInitDone(callback, left.decrementAndGet());
                    }
                });
            } catch (Throwable t) {
                UniSdkUtils.e(TAG, sub.getChannel() + " init failed: " + t);
                // A plug-in whose init throws counts as answered, so it cannot hold up the game's
                // init.
                subInitDone(callback, left.decrementAndGet());
            }
        }
    }

    /**
     * Registers the base's canary features and starts the canary control for this game
     * (JF_GAMEID), device and app channel; a config without a game id leaves it off.
     */
    private void initCanaryControl() {
        try {
            // Any Throwable in this block is only logged, and init goes on without canary control.
            CanaryRegisterSDK.register();
            // One-shot listener: on either outcome it runs the HTTP queue init check and then
            // unregisters itself, so a later config update never repeats it.
            CanaryControl.getInstance().addConfigUpdateListener(new ICanaryControl.ConfigUpdateListener() {
                @Override
                public final void onConfigUpdated() {
                    UniSdkUtils.d("UniSDK Base", "initCanaryControl onConfigUpdated");
                    HTTPQueueConfig.checkIfInit();
                    CanaryControl.getInstance().removeConfigUpdateListener(this);
                }

                @Override
                public final void onConfigUpdateFailed(String errorMessage) {
                    UniSdkUtils.d("UniSDK Base", "initCanaryControl onConfigUpdateFailed:" + errorMessage);
                    // Failure takes the same path as success, so the queue is initialised even
                    // without fresh config.
                    HTTPQueueConfig.checkIfInit();
                    CanaryControl.getInstance().removeConfigUpdateListener(this);
                }
            });
            Map<String, String> params = new HashMap<>();
            // An absent JF_GAMEID is passed as null.
            params.put("gameId", getPropStr("JF_GAMEID"));
            params.put("udid", getUdid());
            params.put("appChannel", getAppChannel());
            params.put("platform", "Android");
            params.put("packageName", myCtx.getPackageName());
            params.put("base_version", SdkMgr.getBaseVersion());
            CanaryControl.getInstance().initialize(myCtx, params);
        } catch (Throwable e) {
            UniSdkUtils.d(TAG, "initCanaryControl: " + e.getMessage());
        }
    }

    /**
     * The request queues PAY, UniSDK and LOG: a reply that no item's own callback takes is only
     * logged; what an earlier run left unsent goes out again.
     */
    private void initHTTPQueues() {
        HTTPCallback logOnly = new HTTPCallback() {
            @Override
            public final boolean processResult(String params, String flag) {
                UniSdkUtils.d("UniSDK Base", flag + " result:" + params);
                // Returns false whatever the reply.
                return false;
            }
        };
        for (String name : new String[]{"PAY", "UniSDK", "LOG"}) {
            // init runs before checkResend, so resent items find the queue set up.
            HTTPQueue.getInstance(name).init(myCtx, logOnly);
            HTTPQueue.getInstance(name).checkResend();
        }
    }

    /**
     * The app and device info of this start as props (APP_PACKAGE_NAME ... IS_DEVICE_ROOTED),
     * read on a worker thread; once a day they also go to the device-info server
     * (SDC_DEVICE_INFO_URL), and its reply stamps the day's upload.
     */
    private void collectDevInfo() {
        // The day stamp lives in the "UniSDK" preferences, so it outlasts restarts.
        final SharedPreferences preferences = myCtx.getSharedPreferences("UniSDK", Context.MODE_PRIVATE);
        // The reads run off the calling thread, so these props can still be missing right after
        // ntInit returns.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Every flag is stored as the string "1" or "0".
                props.put("APP_PACKAGE_NAME", UniSdkUtils.getAppPackageName(myCtx));
                // The version code is prefixed with "" so it is stored as a string.
                props.put("APP_VERSION_CODE", "" + UniSdkUtils.getAppVersionCode(myCtx));
                props.put("APP_VERSION_NAME", UniSdkUtils.getAppVersionName(myCtx));
                props.put("IS_EMULATOR", UniSdkUtils.isEmulator(myCtx) ? "1" : "0");
                props.put("IS_MUMU", UniSdkUtils.isMuMu() ? "1" : "0");
                props.put("IS_DSEMULATOR", UniSdkUtils.isDsEmulator() ? "1" : "0");
                props.put("IS_DEVICE_ROOTED", UniSdkUtils.isDeviceRooted() ? "1" : "0");
                // The upload starts only once all seven props are stored, because it sends them.
                uploadDevInfo(preferences);
            }
        }, "UniSDK DevInfo").start();
    }

    private void uploadDevInfo(final SharedPreferences preferences) {
        String url = getPropStr("SDC_DEVICE_INFO_URL");
        // Skipped without a server, or within 86,400,000 ms of the last stamped upload. A missing
        // stamp reads as 0, so the first start with a server uploads. The stamp is written only
        // from a reply, so starts before that reply upload again.
        if (TextUtils.isEmpty(url)
                || System.currentTimeMillis() - preferences.getLong("SDC_DEVINFO_UPLOAD_TIME", 0) < 24 * 3600 * 1000L) {
            return;
        }
        JSONObject info = new JSONObject();
        try {
            for (String key : new String[]{"APP_PACKAGE_NAME", "APP_VERSION_CODE", "APP_VERSION_NAME",
                    "IS_EMULATOR", "IS_MUMU", "IS_DSEMULATOR", "IS_DEVICE_ROOTED"}) {
                // A prop that reads null leaves its key out of the JSON.
                info.put(key, getPropStr(key));
            }
            info.put("UDID", getUdid());
            info.put("APP_CHANNEL", getAppChannel());
            info.put("JF_GAMEID", getPropStr("JF_GAMEID", ""));
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "uploadDevInfo: " + e.getMessage());
            return;
        }
        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = "POST";
        item.url = url;
        // transParam names the item to the queue's callbacks.
        item.transParam = "SDC_DEVINFO";
        item.setBody(info.toString());
        // Any non-empty response is taken as success and stamps the upload time.
        item.callback = new HTTPCallback() {
            @Override
            public final boolean processResult(String response, String flag) {
                // Empty response leaves the timestamp unchanged, so the upload is not marked done.
                if (TextUtils.isEmpty(response)) {
                    return false;
                }
                // Throws ClassCastException if myCtx is not an Activity; that is swallowed and the
                // time is not saved.
                try {
                    ((Activity) myCtx).runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // apply() writes asynchronously, and any failure is ignored.
                            try {
                                preferences.edit().putLong("SDC_DEVINFO_UPLOAD_TIME", System.currentTimeMillis()).apply();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
                // Returns false on every path.
                return false;
            }
        };
        // Goes on the UniSDK queue that initHTTPQueues set up.
        HTTPQueue.getInstance("UniSDK").addItem(item);
    }

    /** The main channel answered: delivered now, parked for the plug-ins, or dropped as a repeat. */
    private void mainInitDone(OnFinishInitListener callback, int retCode) {
        // All plug-ins have already answered (state INIT_DELIVER), so the code is stored and
        // delivered now.
        if (initState.compareAndSet(INIT_DELIVER, retCode)) {
            finishInit(callback, retCode);
        } else {
            // Otherwise the code is parked only if nothing was parked yet; a repeat main answer
            // matches neither state and is dropped.
            initState.compareAndSet(INIT_PARK, retCode);
        }
    }

    /** A plug-in answered; left is how many still have to. */
    private void subInitDone(OnFinishInitListener callback, int left) {
        // Two plug-ins, main answers 0 first: 0 is parked, the first plug-in leaves 1 and returns
        // here, and the second leaves 0 and goes on.
        if (left != 0) {
            return;
        }
        // If the main channel has not answered, the state becomes INIT_DELIVER and mainInitDone
        // delivers its later answer; otherwise the parked code goes out now.
        if (!initState.compareAndSet(INIT_PARK, INIT_DELIVER)) {
            finishInit(callback, initState.get());
        }
    }

    private void finishInit(final OnFinishInitListener callback, final int code) {
        UniSdkUtils.i(TAG, "ntInit done: " + code);
        // With no callback, only the log line marks the end.
        if (callback == null) {
            return;
        }
        // The game's init listener always runs through sdkBaseRunOnUiThread.
        sdkBaseRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.finishInit(code);
            }
        });
    }

    /** A detect record (event id, code, message) of this channel. */
    protected String getDetectData(int eventId, int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("event_id", eventId);
            json.put("code", code);
            json.put("msg", msg);
            json.put("channel", getChannel());
            json.put("base_version", SdkMgr.getBaseVersion());
            json.put("udid", getUdid());
            json.put("ts", System.currentTimeMillis());
            // init_cost is added only once both times are set and in order: a start at 1000 and a
            // finish at 1450 give 450.
            if (initFinishTime >= initStartTime && initStartTime > 0) {
                json.put("init_cost", initFinishTime - initStartTime);
            }
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "getDetectData: " + e.getMessage());
        }
        return json.toString();
    }

    private static void sendDetectData(String data) {
        // Detect records are only logged here.
        UniSdkUtils.d(TAG, "detect: " + data);
    }

    // ------------------------------------------------------------------ requests of the game

    @Override
    public void ntLogin() {
        UniSdkUtils.i(TAG, getChannel() + " ntLogin");
        // One-shot login listener: rechecks the HTTP queue and uploads the client log, then
        // unregisters; the canary config is fetched again for it.
        CanaryControl.getInstance().addConfigUpdateListener(new ICanaryControl.ConfigUpdateListener() {
            @Override
            public final void onConfigUpdated() {
                UniSdkUtils.d("UniSDK Base", "ntlogin onConfigUpdated");
                HTTPQueueConfig.recheckAfterLogin();
                uploadClientLog();
                CanaryControl.getInstance().removeConfigUpdateListener(this);
            }

            @Override
            public final void onConfigUpdateFailed(String errorMessage) {
                // Failure runs the same steps, so the log upload does not depend on the config
                // arriving.
                UniSdkUtils.d("UniSDK Base", "ntlogin onConfigUpdateFailed:" + errorMessage);
                HTTPQueueConfig.recheckAfterLogin();
                uploadClientLog();
                CanaryControl.getInstance().removeConfigUpdateListener(this);
            }

            private void uploadClientLog() {
                // Bridges the canary log upload to saveClientLog, treating params as the log
                // string.
                CanaryControl.getInstance().uploadLogProxy(new Proxy<Void, String>() {
                    @Override
                    public final Void exec(String params) {
                        saveClientLog(null, params);
                        return null;
                    }
                });
            }
        });
        // Asked for after the listener is added, so this update's outcome reaches it.
        CanaryControl.getInstance().updateCanaryConfigAsync();
        // The channel's login starts at once, alongside the config update.
        login();
    }

    @Override
    public void ntLogout() {
        UniSdkUtils.i(TAG, getChannel() + " ntLogout");
        logout();
    }

    @Override
    public void ntOpenManager() {
        openManager();
    }

    @Override
    public void ntSwitchAccount() {
        switchAccount();
    }

    @Override
    public void ntUpLoadUserInfo() {
        upLoadUserInfo();
    }

    @Override
    public void ntGuestBind() {
        guestBind();
    }

    /** The game's own login went through: every channel hears it. */
    @Override
    public void ntGameLoginSuccess() {
        // This channel first, then each plug-in in map order.
        gameLoginSuccess();
        for (SdkBase sub : plugins()) {
            sub.gameLoginSuccess();
        }
    }

    @Override
    public void ntCheckOrder(OrderInfo order) {
        // The whole order is logged as JSON before the channel sees it.
        UniSdkUtils.i(TAG, getChannel() + " ntCheckOrder: " + OrderInfo.obj2Json(order));
        checkOrder(order);
    }

    /** The channel's exit view, or the game's own exit when it has none. */
    @Override
    public void ntOpenExitView() {
        if (!openExitView()) {
            callListener(OnExitListener.class, new Call<OnExitListener>() {
                @Override
                public void to(OnExitListener l) {
                    l.onOpenExitViewFailed();
                }
            });
        }
    }

    @Override
    public void ntSetFloatBtnVisible(boolean show) {
        // Every channel's float button follows the game's choice.
        setFloatBtnVisible(show);
        for (SdkBase sub : plugins()) {
            sub.setFloatBtnVisible(show);
        }
    }

    @Override
    public void ntOpenNearby() {
        // These views, and the QR code, SKU and verify requests below, only warn here, and no
        // listener is answered.
        UniSdkUtils.w(TAG, getChannel() + " has no nearby view");
    }

    @Override
    public void ntOpenEchoes() {
        UniSdkUtils.w(TAG, getChannel() + " has no echoes view");
    }

    @Override
    public void ntShowCompactView(boolean show) {
        UniSdkUtils.w(TAG, getChannel() + " has no compact view");
    }

    @Override
    public void ntOpenWebView(String url) {
        UniSdkUtils.w(TAG, getChannel() + " has no web view");
    }

    @Override
    public void ntCloseWebView() {
        UniSdkUtils.w(TAG, getChannel() + " has no web view");
    }

    @Override
    public void ntGetAnnouncementInfo() {
        UniSdkUtils.w(TAG, getChannel() + " has no announcements");
    }

    @Override
    public boolean ntHasNotification() {
        return false;
    }

    @Override
    public void ntPresentQRCodeScanner(String title, int isScan) {
        UniSdkUtils.w(TAG, getChannel() + " has no QR code scanner");
    }

    @Override
    public void ntVerifyMobile(int type) {
        UniSdkUtils.w(TAG, getChannel() + " has no mobile verification");
    }

    @Override
    public void ntCreateQRCode(String content, int width, int height, String callbackParam) {
        UniSdkUtils.w(TAG, getChannel() + " has no QR code maker");
    }

    @Override
    public void ntScannerQRCode(String ext) {
        UniSdkUtils.w(TAG, getChannel() + " has no QR code scanner");
    }

    @Override
    public void ntQuerySkuDetails(String productType, List<String> productIds) {
        UniSdkUtils.w(TAG, getChannel() + " has no sku query");
    }

    @Override
    public void ntQueryFriendList() {
        // Query requests go to this channel only; plug-ins are not asked.
        queryFriendList();
    }

    @Override
    public void ntQueryFriendListInGame() {
        queryFriendListInGame();
    }

    @Override
    public void ntQueryAvailablesInvitees() {
        queryAvailablesInvitees();
    }

    @Override
    public void ntQueryMyAccount() {
        queryMyAccount();
    }

    @Override
    public void ntDisplayAchievement() {
        displayAchievement();
    }

    @Override
    public void ntUpdateAchievement(String id, int percent) {
        updateAchievement(id, percent);
    }

    /** Every channel that tracks events hears it. */
    @Override
    public void ntTrackCustomEvent(String event, String data) {
        trackCustomEvent(event, data);
        for (SdkBase sub : plugins()) {
            sub.trackCustomEvent(event, data);
        }
    }

    /** True when this channel or any plug-in has the platform. */
    @Override
    public boolean ntHasPlatform(String platform) {
        // Stops at the first channel that has the platform.
        if (hasPlatform(platform)) {
            return true;
        }
        for (SdkBase sub : plugins()) {
            if (sub.hasPlatform(platform)) {
                return true;
            }
        }
        return false;
    }

    /** A plug-in that claims the share's channel takes it; else the main channel shares. */
    @Override
    public void ntShare(ShareInfo shareInfo) {
        UniSdkUtils.i(TAG, getChannel() + " ntShare: " + shareInfo);
        // Plug-ins are asked in map order and the first non-empty name wins; a name that matches
        // no plug-in makes the asking plug-in share itself.
        for (SdkBase sub : plugins()) {
            String ch = sub.specialShareChannel(shareInfo);
            if (!TextUtils.isEmpty(ch)) {
                SdkBase target = getAllSdkInstMap().get(ch);
                (target != null ? target : sub).share(shareInfo);
                return;
            }
        }
        // With no claim, this channel shares, and by default that answers false.
        share(shareInfo);
    }

    @Override
    public void ntExtendFunc(String json) {
        internalExtendFunc(new JsonContext(json, null));
    }

    @Override
    public void ntExtendFunc(String json, Activity activity) {
        // The given activity is used instead of myCtx for the base's own handling.
        internalExtendFunc(new JsonContext(json, null, null, activity));
    }

    /** With extra arguments the request goes to this channel and every plug-in as it is. */
    @Override
    public void ntExtendFunc(String json, Object... args) {
        UniSdkUtils.d(TAG, "ntExtendFunc(args): " + json);
        try {
            JSONObject request = new JSONObject(json);
            // A request the inner handler finishes goes no further; text that is not JSON still
            // reaches every channel.
            if (ExtendFunc.extendFuncForInner(this, myCtx, request.optString("methodId"), request, args)) {
                return;
            }
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "ntExtendFunc(args): not JSON: " + json);
        }
        // The "channel" field is not read here, so every channel gets the request.
        extendFunc(json, args);
        for (SdkBase sub : plugins()) {
            sub.extendFunc(json, args);
        }
    }

    /**
     * A request that names a channel goes to that channel alone; one without goes to this channel
     * and every plug-in, each of which answers only what it knows. The base's own methodIds
     * (ExtendFunc) are answered first; those it finishes go no further.
     */
    public void internalExtendFunc(JsonContext jc) {
        if (jc.json == null) {
            UniSdkUtils.e(TAG, "ntExtendFunc: not JSON: " + jc.jsonStr);
            return;
        }
        String channel = jc.json.optString("channel");
        UniSdkUtils.d(TAG, "ntExtendFunc: " + jc.jsonStr);
        // The request's own activity, when given, is used instead of myCtx.
        if (ExtendFunc.extendFuncForInner2(this, jc.activity != null ? jc.activity : myCtx,
                jc.json.optString("methodId"), jc.json, jc)) {
            return;
        }
        if ("ModuleBaseReInit".equals(jc.json.optString("methodId"))) {
            // A web page's activity that held the modules closed: they go back to the game's activity.
            ModulesManager.getInst().reInit(myCtx);
            return;
        }
        if (isWebViewRequest(jc.json.optString("methodId"), channel)) {
            // The module callback is registered once per channel and its id kept, so later
            // requests reuse it.
            if (webViewCallbackId < 0) {
                webViewCallbackId = ModulesManager.getInst().addModuleCallback(TAG, WEBVIEW_MODULE, new ModulesCallback() {
                    @Override
                    public void extendFuncCallback(String source, String module, String data) {
                        extendFuncCall(data);
                    }
                });
            }
            // The raw JSON text goes to the module, and no channel sees these requests.
            ModulesManager.getInst().extendFunc(TAG, WEBVIEW_MODULE, jc.jsonStr);
            return;
        }
        // A request for another channel goes only there; an unknown name is logged and dropped.
        if (!TextUtils.isEmpty(channel) && !channel.equals(getChannel())) {
            SdkBase target = getAllSdkInstMap().get(channel);
            if (target != null) {
                target.extendFunc(jc.jsonStr);
            } else {
                UniSdkUtils.w(TAG, "ntExtendFunc: no channel " + channel);
            }
            return;
        }
        extendFunc(jc.jsonStr);
        // A request naming this channel stays here; only an unnamed one fans out to the plug-ins.
        if (TextUtils.isEmpty(channel)) {
            for (SdkBase sub : plugins()) {
                sub.extendFunc(jc.jsonStr);
            }
        }
    }

    /**
     * The web view's requests (NGWebView..., NGWebviewClearCache, or channel "ngwebview") go to the
     * ngWebViewGeneral module, whose refusals come back through extendFuncCall.
     */
    private static boolean isWebViewRequest(String methodId, String channel) {
        // optString gives "" for a missing methodId, so startsWith is never called on null.
        return methodId.startsWith("NGWebView") || "NGWebviewClearCache".equals(methodId) || "ngwebview".equals(channel);
    }

    /** This channel leaves and every plug-in with it. */
    @Override
    public void exit() {
        UniSdkUtils.i(TAG, getChannel() + " exit");
        // Only the main channel fans out; a plug-in's own exit just logs.
        if (this == main()) {
            for (SdkBase sub : plugins()) {
                sub.exit();
            }
        }
    }

    // ------------------------------------------------------------------ lifecycle

    @Override
    public void handleOnPause() {
        sdkOnPause();
        for (SdkBase sub : plugins()) {
            sub.sdkOnPause();
        }
        // The modules hear each event after every channel.
        ModulesManager.getInst().onPause();
    }

    @Override
    public void handleOnResume() {
        sdkOnResume();
        for (SdkBase sub : plugins()) {
            sub.sdkOnResume();
        }
        ModulesManager.getInst().onResume();
    }

    @Override
    public void handleOnStart() {
        sdkOnStart();
        for (SdkBase sub : plugins()) {
            sub.sdkOnStart();
        }
        ModulesManager.getInst().onStart();
    }

    @Override
    public void handleOnRestart() {
        sdkOnRestart();
        for (SdkBase sub : plugins()) {
            sub.sdkOnRestart();
        }
        ModulesManager.getInst().onRestart();
    }

    @Override
    public void handleOnStop() {
        sdkOnStop();
        for (SdkBase sub : plugins()) {
            sub.sdkOnStop();
        }
        ModulesManager.getInst().onStop();
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        // The modules are not handed new intents here.
        sdkOnNewIntent(intent);
        for (SdkBase sub : plugins()) {
            sub.sdkOnNewIntent(intent);
        }
    }

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        sdkOnActivityResult(requestCode, resultCode, data);
        for (SdkBase sub : plugins()) {
            sub.sdkOnActivityResult(requestCode, resultCode, data);
        }
        ModulesManager.getInst().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
        for (SdkBase sub : plugins()) {
            sub.sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        ModulesManager.getInst().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void handleOnWindowFocusChanged(boolean hasFocus) {
        sdkOnWindowFocusChanged(hasFocus);
        for (SdkBase sub : plugins()) {
            sub.sdkOnWindowFocusChanged(hasFocus);
        }
        ModulesManager.getInst().onWindowFocusChanged(hasFocus);
    }

    /** No channel of this app acts on these three; the modules hear two of them. */
    @Override
    public void handleOnConfigurationChanged(Configuration newConfig) {
        UniSdkUtils.d(TAG, "handleOnConfigurationChanged");
        ModulesManager.getInst().onConfigurationChanged(newConfig);
    }

    @Override
    public void handleOnSaveInstanceState(Bundle outState) {
        // Only logged; no channel or module hears it.
        UniSdkUtils.d(TAG, "handleOnSaveInstanceState");
    }

    @Override
    public void handleOnBackPressed() {
        UniSdkUtils.d(TAG, "handleOnBackPressed");
        ModulesManager.getInst().onBackPressed();
    }
}
