/*
 * Connects Firebase Analytics and Remote Config to the SdkBase channel interface. init gets both
 * Firebase instances and starts a remote config fetch. When that fetch completes, every config
 * value is copied into SdkMgr string props. init also starts a main-looper handler that keeps
 * polling AdvertMgr on worker threads until it can register an advert-side class. extendFunc is
 * the JSON command entry point: it filters each request by channel and methodId, then reads
 * config, sets user data or updates consent, and replies through extendFuncCall. trackCustomEvent
 * turns a JSON payload into a Bundle for logEvent, and a consent request that arrives before init
 * is held and replayed once init succeeds.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkFirebaseAnalytics extends SdkBase {

    private static final String TAG = "SdkFirebaseAnalytics";

    private static final String CHANNEL = "firebase";
    private static final String VER = "1.6.5";

    /**
     * methodIds accepted when the request's channel names this SDK; a listed id that is not in
     * this set gets a respCode 1 reply.
     */
    private static final Set<String> sMethodSet = new HashSet<>();

    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfig mRemoteConfig;
    private boolean mAdvertReady = false;
    private boolean mConfigLoaded = false;

    /**
     * Request JSON waiting for a fetchAndActivate result; it is paired with
     * mNeedExtendFuncCallback, and the completion listener answers and clears both.
     */
    private JSONObject mCachedObject;
    private boolean mNeedExtendFuncCallback = false;

    /**
     * Set only after init has created every Firebase object; until then extendFunc drops every
     * request and trackCustomEvent drops every event.
     */
    private boolean mFirebaseInited = false;

    /**
     * Holds the most recent cmpOnUpdateConsent request received before init, so a later request
     * replaces an earlier one and only the last is replayed.
     */
    private boolean cmpAtNotInit = false;
    private JSONObject cmpAtNotInitJson = null;

    private static final String METHOD_GET_APPINSTANCEID = "getAppInstanceId";
    private static final String METHOD_SET_USERID = "setUserId";
    private static final String METHOD_FETCH_AND_ACTIVATE = "fetchAndActivate";
    private static final String METHOD_GET_ALL = "getAll";
    private static final String METHOD_GET_STRING = "getString";
    private static final String METHOD_GET_BOOLEAN = "getBoolean";
    private static final String METHOD_GET_LONG = "getLong";
    private static final String METHOD_GET_DOUBLE = "getDouble";
    private static final String METHOD_SET_USER_PROPERTY = "setUserProperty";
    private static final String NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT = "cmpOnUpdateConsent";
    private static final String NO_CHNL_METHOD_ON_PROTOCOL_LIST_CHANGED_CB = "onProtocolListChangedCallback";

    /**
     * The only methodIds that pass the channel filter when the request carries no channel.
     */
    private static final Set<String> sNoChnlMethodWLSet = new HashSet<>();

    static {
        sMethodSet.add(METHOD_GET_APPINSTANCEID);
        sMethodSet.add(METHOD_SET_USERID);
        sMethodSet.add(METHOD_FETCH_AND_ACTIVATE);
        sMethodSet.add(METHOD_GET_ALL);
        sMethodSet.add(METHOD_GET_STRING);
        sMethodSet.add(METHOD_GET_BOOLEAN);
        sMethodSet.add(METHOD_GET_LONG);
        sMethodSet.add(METHOD_GET_DOUBLE);
        sMethodSet.add(METHOD_SET_USER_PROPERTY);
        sMethodSet.add(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT);
        sMethodSet.add(NO_CHNL_METHOD_ON_PROTOCOL_LIST_CHANGED_CB);

        sNoChnlMethodWLSet.add(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT);
        sNoChnlMethodWLSet.add(NO_CHNL_METHOD_ON_PROTOCOL_LIST_CHANGED_CB);
    }

    /**
     * Sets three inner-mode features on the base class before any other call.
     */
    public SdkFirebaseAnalytics(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_ADVERTISING_CHANNEL", true);
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    /**
     * Both version getters return VER, so the SDK version and the UniSDK version stay the same
     * value.
     */
    @Override
    protected String getUniSDKVersion() {
        return VER;
    }

    @Override
    public void init(final OnFinishInitListener listener) {
        final int errorCode;
        try {
            // A null result here, or an exception from this call, leaves mFirebaseAnalytics null,
            // and the listener then receives error code 1.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(myCtx);

            // Starts the AdvertMgr polling with a first delayed message; it runs on its own
            // schedule and does not hold up init.
            AdvertInitHandler handler = new AdvertInitHandler(this);
            handler.performDelay();

            mRemoteConfig = FirebaseRemoteConfig.getInstance();

            // If a marker file named firebase_break_interval exists in the app's external files
            // dir, the minimum fetch interval drops to 60 seconds; otherwise the default config
            // settings stay in place.
            final File breakIntervalFile = new File(myCtx.getExternalFilesDir(null), "firebase_break_interval");
            final boolean breakIntervalExist = breakIntervalFile.exists();
            if (breakIntervalExist) {
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60L).build();
                mRemoteConfig.setConfigSettingsAsync(configSettings);
            }

            // This fetch shares mCompleteListener with later fetchAndActivate requests, so its
            // completion can also answer a request already cached in mCachedObject.
            mRemoteConfig.fetchAndActivate().addOnCompleteListener(mCompleteListener);
            mFirebaseInited = true;

            // 走到这里说明已经init成功，处理init前缓存的cmpOnUpdateConsent
            if (cmpAtNotInit) {
                UniSdkUtils.e(TAG, "call cmpOnUpdateConsent at init");
                // Replays the held consent now that mFirebaseAnalytics exists; clearing the flag
                // afterwards means the replay happens only once.
                cmpOnUpdateConsent(cmpAtNotInitJson);
                cmpAtNotInit = false;
            }
        } catch (Throwable e) {
            UniSdkUtils.e(TAG, "firebase init error, mFirebaseInited = " + mFirebaseInited);
            e.printStackTrace();
        }

        if (listener != null) {
            // The code depends only on whether the analytics instance exists, so a later failure,
            // such as in remote config setup, still reports 0 even though mFirebaseInited stays
            // false.
            errorCode = mFirebaseAnalytics == null ? 1 : 0;
            listener.finishInit(errorCode);
        }
    }

    /**
     * Bound to the main looper and holding the SDK only weakly, so pending delayed messages do not
     * keep the instance alive. The reflection handles are cached across attempts.
     */
    private static final class AdvertInitHandler extends Handler {
        /**
         * performDelay posts a message only while retryCnt is at least 0 and then decrements it.
         * Starting from 5, the counts 5, 4, 3, 2, 1 and 0 each post one message, giving at most
         * six attempts spaced 2 seconds apart, about 12 seconds in all.
         */
        private static final int MAX_RETRY = 5;
        private int retryCnt = MAX_RETRY;
        private boolean hasInit = false;
        private final WeakReference<SdkFirebaseAnalytics> mRef;
        private Field fieldHasInit;
        private Method methodInitClass;

        AdvertInitHandler(SdkFirebaseAnalytics ref) {
            super(Looper.getMainLooper());
            mRef = new WeakReference<>(ref);
        }

        void performDelay() {
            if (retryCnt >= 0) {
                sendEmptyMessageDelayed(0, 2000);
            }

            retryCnt--;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each attempt runs on a new thread, so the reflective lookup and the initClass call
            // stay off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // retryCnt has already been decremented by the time this runs, so adding 1
                        // shows the count at the moment the message was posted; the first attempt
                        // logs 5.
                        UniSdkUtils.i(TAG, "try cnt: " + (retryCnt + 1));

                        if (AdvertMgr.getInst() != null) {
                            AdvertMgr mgr = AdvertMgr.getInst();

                            // The private field lookup happens once, and later attempts reuse the
                            // accessible Field.
                            if (fieldHasInit == null) {
                                fieldHasInit = AdvertMgr.class.getDeclaredField("hasInit");
                                fieldHasInit.setAccessible(true);
                            }

                            // Reads AdvertMgr's private hasInit flag; while it is false the
                            // attempt reschedules itself, until the retry budget runs out.
                            hasInit = (boolean) fieldHasInit.get(mgr);
                            if (!hasInit) {
                                performDelay();
                            } else {
                                if (methodInitClass == null) {
                                    methodInitClass = AdvertMgr.class.getDeclaredMethod("initClass", String.class);
                                    methodInitClass.setAccessible(true);
                                }

                                // Registers the class name through AdvertMgr's private initClass.
                                // After that, trackCustomEvent defers ad-channel events to that
                                // class.
                                methodInitClass.invoke(mgr, "com.netease.advertSdk.SdkFirebase");
                                if (mRef.get() != null) {
                                    mRef.get().mAdvertReady = true;
                                }
                            }
                        } else {
                            performDelay();
                        }
                    } catch (Throwable e) {
                        // The catch does not call performDelay, so any exception on this path ends
                        // the polling and leaves mAdvertReady false.
                        UniSdkUtils.w(TAG, "" + e);
                    }
                }
            }).start();
        }
    }

    /**
     * Runs after every fetchAndActivate, including the one started in init and each one requested
     * through extendFunc.
     */
    private final OnCompleteListener<Boolean> mCompleteListener = new OnCompleteListener<Boolean>() {
        @Override
        public void onComplete(Task<Boolean> task) {
            // Sticky: one successful fetch is enough to unlock the config getters, and later
            // failures do not lock them again.
            mConfigLoaded = mConfigLoaded || task.isSuccessful();

            if (task.isSuccessful()) {
                UniSdkUtils.i(TAG, "Config params updated: " + task.getResult());
                UniSdkUtils.i(TAG, "" + mRemoteConfig.getAll());
                UniSdkUtils.i(TAG, "" + mRemoteConfig.getInfo());
                // Mirrors every active config value as a string prop in SdkMgr; an entry with a
                // null value is skipped.
                Map<String, FirebaseRemoteConfigValue> allMaps = mRemoteConfig.getAll();
                for (Map.Entry<String, FirebaseRemoteConfigValue> tmp : allMaps.entrySet()) {
                    if (tmp.getValue() != null) {
                        SdkMgr.getInst().setPropStr(tmp.getKey(), tmp.getValue().asString());
                    }
                }
            } else {
                UniSdkUtils.w(TAG, "Fetch failed");
            }

            // A pending request is answered whether or not this fetch succeeded, always with
            // respCode 0 and whatever values are active at that moment.
            if (mNeedExtendFuncCallback && mCachedObject != null) {
                try {
                    appendResults(mCachedObject, mRemoteConfig.getAll());
                    mCachedObject.putOpt("respCode", 0);
                    mCachedObject.putOpt("respMsg", "succ");
                    extendFuncCall(mCachedObject.toString());
                    mCachedObject = null;
                } catch (Exception e) {
                    UniSdkUtils.e(TAG, e.getMessage());
                }
            }
            // Cleared even when no request was cached or the reply threw, so a reply is never sent
            // twice.
            mNeedExtendFuncCallback = false;
        }
    };

    /**
     * Converts each Bundle entry with JSONObject.wrap; an entry whose put throws is left out and
     * the rest are kept.
     */
    private JSONObject bundle2json(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            Object tmp = bundle.get(key);
            try {
                jsonObject.put(key, JSONObject.wrap(tmp));
            } catch (JSONException ignored) {
            }
        }
        return jsonObject;
    }

    /**
     outer module is extending this channel.
     @param jsonStr may extend through key-value-pair or by calling SDK specified method.
     */
    @Override
    public void extendFunc(String jsonStr) {
        // Requests pass through these steps in order: the channel filter, the methodId check, the
        // init check, then methods that need no config (consent, protocol list, instance id, user
        // id, fetch), then the config-loaded gate, getAll, the key check, and finally the typed
        // getters and setUserProperty.
        UniSdkUtils.i(TAG, "extendFunc: " + jsonStr);
        String channel = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(jsonStr);
            final String methodId = jsonObject.optString("methodId");
            // channel falls back to ad_channel, and then to an empty string when neither key is
            // present.
            channel = jsonObject.optString("channel", jsonObject.optString("ad_channel"));
            final String key = jsonObject.optString("key");
            final boolean force = jsonObject.optBoolean("force");

            // 1. 预处理
            if ((TextUtils.isEmpty(channel) && !sNoChnlMethodWLSet.contains(methodId)) || (!TextUtils.isEmpty(channel) && !CHANNEL.equals(channel) && !channel.equals("firebase_analytics"))) {
                // Rejected when there is no channel and the methodId is not in sNoChnlMethodWLSet,
                // or when the channel is something other than firebase or firebase_analytics. For
                // example, an empty channel with getString is dropped, while an empty channel with
                // cmpOnUpdateConsent passes.
                UniSdkUtils.i(TAG, "not for this?");
                return;
            }

            // For example, channel firebase_analytics with methodId foo gets a respCode 1 reply; a
            // request with an empty channel never reaches this reply.
            if ((CHANNEL.equals(channel) || "firebase_analytics".equals(channel)) && !sMethodSet.contains(methodId)) {
                jsonObject.put("respCode", 1);
                jsonObject.put("respMsg", "methodId not exist");

                extendFuncCall(jsonObject.toString());
                return;
            }

            if (!mFirebaseInited) {
                if (NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT.equals(methodId)) {
                    // Only consent is held for replay; every other request that arrives before
                    // init is dropped without a reply.
                    cmpAtNotInitJson = jsonObject;
                    cmpAtNotInit = true;
                }
                UniSdkUtils.e(TAG, "firebase not init correctly");
                return;
            }

            if (NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT.equals(methodId)) {
                cmpOnUpdateConsent(jsonObject);
                return;
            }

            if (NO_CHNL_METHOD_ON_PROTOCOL_LIST_CHANGED_CB.equals(methodId)) {
                onProtocolListChangedCallback(jsonObject);
                return;
            }

            if (METHOD_GET_APPINSTANCEID.equals(methodId)) {
                getAppInstanceId(jsonObject);
                return;
            }

            if (METHOD_SET_USERID.equals(methodId)) {
                // optString returns an empty string when value is absent, so a missing value is
                // logged here and setUserId is not called; no reply is sent in either case.
                final String value = jsonObject.optString("value");

                if (!TextUtils.isEmpty(value)) {
                    mFirebaseAnalytics.setUserId(value);
                } else {
                    UniSdkUtils.e(TAG, "setUserId value not set");
                }
                return;
            }

            if (METHOD_FETCH_AND_ACTIVATE.equals(methodId)) {
                // The cached request is answered from mCompleteListener. A second fetchAndActivate
                // issued before completion replaces the cached JSON, so the first request gets no
                // reply of its own.
                mNeedExtendFuncCallback = true;
                mCachedObject = jsonObject;
                mRemoteConfig.fetchAndActivate().addOnCompleteListener(mCompleteListener);
                return;
            }

            // Until a fetch has succeeded, the getters are refused without a reply unless force is
            // true; with force, they return whatever values Remote Config currently holds.
            if (!mConfigLoaded && !force) {
                UniSdkUtils.w(TAG, "remote config not ready");
                return;
            }

            // getAll needs no key; the other getters below stop here with no reply when key is
            // empty.
            if (METHOD_GET_ALL.equals(methodId)) {
                appendResults(jsonObject, mRemoteConfig.getAll());
                jsonObject.putOpt("respCode", 0);
                jsonObject.putOpt("respMsg", "succ");
                extendFuncCall(jsonObject.toString());
                return;
            } else if (TextUtils.isEmpty(key)) {
                UniSdkUtils.w(TAG, "key not pass");
                return;
            }

            if (METHOD_GET_STRING.equals(methodId)) {
                String val = mRemoteConfig.getString(key);

                // The value is written both under result and under the requested key. For key
                // volume, the reply holds result and volume with the same value.
                jsonObject.putOpt("result", val);
                jsonObject.putOpt(key, val);
                jsonObject.putOpt("respCode", 0);
                jsonObject.putOpt("respMsg", "succ");
                extendFuncCall(jsonObject.toString());
            } else if (METHOD_GET_BOOLEAN.equals(methodId)) {
                boolean b = mRemoteConfig.getBoolean(key);

                jsonObject.putOpt("result", b);
                jsonObject.putOpt(key, b);
                jsonObject.putOpt("respCode", 0);
                jsonObject.putOpt("respMsg", "succ");
                extendFuncCall(jsonObject.toString());
            } else if (METHOD_GET_LONG.equals(methodId)) {
                long l = mRemoteConfig.getLong(key);

                jsonObject.putOpt("result", l);
                jsonObject.putOpt(key, l);
                jsonObject.putOpt("respCode", 0);
                jsonObject.putOpt("respMsg", "succ");
                extendFuncCall(jsonObject.toString());
            } else if (METHOD_GET_DOUBLE.equals(methodId)) {
                double d = mRemoteConfig.getDouble(key);

                jsonObject.putOpt("result", d);
                jsonObject.putOpt(key, d);
                jsonObject.putOpt("respCode", 0);
                jsonObject.putOpt("respMsg", "succ");
                extendFuncCall(jsonObject.toString());
            } else if (METHOD_SET_USER_PROPERTY.equals(methodId)) {
                // An absent value becomes an empty string and is passed on as is; this method
                // sends no reply.
                String value = jsonObject.optString("value");
                mFirebaseAnalytics.setUserProperty(key, value);
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            // An error reply is sent only when a channel was read. If jsonStr fails to parse,
            // channel is still empty, so the caller gets no reply.
            if (!TextUtils.isEmpty(channel)) {
                try {
                    jsonObject.put("respCode", 10000);
                    jsonObject.put("respMsg", "unknow error:" + e.getMessage());
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException ex) {
                    UniSdkUtils.e(TAG, ex.getMessage());
                }
            }
        }
    }

    /**
     * Builds a full or partial consent map from SdkMgr's CMP props and applies it with setConsent;
     * the jsonObject itself supplies only notInEEA.
     */
    private void cmpOnUpdateConsent(JSONObject jsonObject) {
        UniSdkUtils.d(TAG, "calling cmpOnUpdateConsent...");
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        // optBoolean yields false when notInEEA is missing, so a request without it takes the
        // props-based path.
        boolean notInEEA = jsonObject.optBoolean("notInEEA");

        if (notInEEA) {
            consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
        } else {
            String enabledVendors = SdkMgr.getInst().getPropStr("NT_CMP_CONSENT_VENDOR_LIST");
            String enabledPurposes = SdkMgr.getInst().getPropStr("NT_CMP_CONSENT_PURPOSE_LIST");
            String allPurposes = SdkMgr.getInst().getPropStr("NT_CMP_ALL_PURPOSE_LIST");
            UniSdkUtils.d(TAG, "enabledVendors=" + enabledVendors + ", enabledPurposes=" + enabledPurposes + ", allPurposes=" + allPurposes);

            // A substring test: any vendor list that contains s26 anywhere takes this branch. A
            // list without it, or an empty one, has all four types denied.
            if (!TextUtils.isEmpty(enabledVendors) && enabledVendors.contains("s26")) {
                consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);

                // With an IAB purpose list, each consent type follows specific purposes. The
                // purpose checks match whole comma-separated entries of the enabled list.
                if (isIab(allPurposes)) {
                    // iab purpose
                     /*
                    Purpose 1 Store and/or access information on a device
                    Purpose 3 Create profiles for personalised advertising
                    Purpose 4 Use profiles to select personalised advertising
                    Purpose 7 Measure ad performance
                     */

                    //  1 - ad_storage
                    if (hasPurpose(enabledPurposes, "1")) {
                        consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);

                        // 7 - ad_user_data, only decided when ad_storage is granted
                        if (hasPurpose(enabledPurposes, "7")) {
                            consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                        } else {
                            // In this branch AD_USER_DATA is decided only when purpose 1 is
                            // present. For enabledPurposes 1,3 the result is AD_STORAGE granted,
                            // AD_USER_DATA denied and AD_PERSONALIZATION denied.
                            consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
                        }
                    } else {
                        // Without purpose 1, AD_USER_DATA is never put in the map, so setConsent
                        // receives only three types.
                        consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                    }

                    // 3, 4 - ad_personalization
                    if (hasPurpose(enabledPurposes, "3") && hasPurpose(enabledPurposes, "4")) {
                        consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
                    } else {
                        consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
                    }
                } else {
                    // allPurposes非iab标准，检查enabledPurposes
                    if (enabledPurposes.length() == allPurposes.length()) {
                        // The non-IAB case compares string lengths only. enabledPurposes a,b
                        // against allPurposes a,b grants all four types, while a against a,b
                        // denies them all. The EnumMap keeps one entry per type, so writing
                        // ANALYTICS_STORAGE again just overwrites it.
                        consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
                    } else {
                        consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
                        consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
                    }
                }
            } else {
                consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
                consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
            }
        }

        UniSdkUtils.d(TAG, "setConsent, consentMap=" + consentMap);
        mFirebaseAnalytics.setConsent(consentMap);
    }

    /**
     * Sets all four consent types at once from the DISAGREED_PROTOCOLS prop; the request JSON does
     * not affect the outcome.
     */
    private void onProtocolListChangedCallback(JSONObject jsonObject) {
        UniSdkUtils.d(TAG, "calling onProtocolListChangedCallback...");
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        String disagreedProtocol = SdkMgr.getInst().getPropStr("DISAGREED_PROTOCOLS");

        // A substring match, so any disagreed-protocol string that contains event_promotion denies
        // all four types; any other string grants them.
        if (disagreedProtocol.contains("event_promotion")) {
            consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
            consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
            consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
            consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
        } else {
            consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
        }

        UniSdkUtils.d(TAG, "setConsent, consentMap=" + consentMap);
        mFirebaseAnalytics.setConsent(consentMap);
    }

    /**
     * Splits on commas and trims each entry. For 1, 7 the entry  7 trims to 7, so a search for 7
     * matches, while a search for 17 matches nothing.
     */
    private static boolean hasPurpose(String purposes, String purpose) {
        for (String tmp : purposes.split(",")) {
            if (purpose.equals(tmp.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats allPurposes as IAB only when the exact entries 1, 3, 4 and 7 all appear; an empty or
     * null list counts as non-IAB. Entries are compared untrimmed, so 1,3,4,7 qualifies but 1,
     * 3,4,7 does not, because  3 never equals 3.
     */
    private boolean isIab(String allPurposes) {
        /*
        Purpose 1 Store and/or access information on a device
        Purpose 3 Create profiles for personalised advertising
        Purpose 4 Use profiles to select personalised advertising
        Purpose 7 Measure ad performance
         */

        if (TextUtils.isEmpty(allPurposes)) {
            return false;
        }

        String[] purposes = allPurposes.split(",");
        boolean has1 = false;
        boolean has3 = false;
        boolean has4 = false;
        boolean has7 = false;

        if (purposes != null && purposes.length > 0) {
            for (String tmp : purposes) {
                if ("1".equals(tmp)) {
                    has1 = true;
                }

                if ("3".equals(tmp)) {
                    has3 = true;
                }

                if ("4".equals(tmp)) {
                    has4 = true;
                }

                if ("7".equals(tmp)) {
                    has7 = true;
                }
            }
        }

        // The non-short-circuit & gives the same result here as && would, since all four are plain
        // booleans.
        return has1 & has3 & has4 & has7;
    }

    /**
     * Replies asynchronously when the instance-id task completes. An unsuccessful task or an empty
     * id gives suc false with respMsg fail, while respCode stays 0.
     */
    private void getAppInstanceId(final JSONObject jsonObject) {
        mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                try {
                    if (task.isSuccessful() && !TextUtils.isEmpty(task.getResult())) {
                        jsonObject.putOpt("result", task.getResult());
                        jsonObject.putOpt("suc", true);
                        jsonObject.putOpt("respCode", 0);
                        jsonObject.putOpt("respMsg", "succ");
                    } else {
                        jsonObject.putOpt("suc", false);
                        jsonObject.putOpt("respCode", 0);
                        jsonObject.putOpt("respMsg", "fail");
                    }

                    extendFuncCall(jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Nests every non-null config value, as a string, under a single result object, replacing any
     * result already in the request.
     */
    private static void appendResults(JSONObject object, Map<String, FirebaseRemoteConfigValue> results) throws JSONException {
        JSONObject resultJson = new JSONObject();
        for (Map.Entry<String, FirebaseRemoteConfigValue> tmp : results.entrySet()) {
            if (tmp.getValue() != null) {
                resultJson.putOpt(tmp.getKey(), tmp.getValue().asString());
            }
        }
        object.putOpt("result", resultJson);
    }

    /**
     * Prepares event JSON for getParamBundle by dropping ad_channel and lifting the fields of a
     * nested firebase or firebase_analytics object to the top level.
     */
    private static void checkJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }

        jsonObject.remove("ad_channel");

        final String[] chnls = new String[] {"firebase", "firebase_analytics"};
        for (int i = 0; i < 2; i++) {
            String cname = chnls[i];
            if (jsonObject.has(cname)) {
                JSONObject field = jsonObject.optJSONObject(cname);

                if (field != null) {
                    Iterator<String> keys = field.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // A lifted key overwrites a top-level key of the same name. For example,
                        // a:1 with firebase holding a:2 and b:3 becomes a:2 and b:3.
                        jsonObject.putOpt(key, field.opt(key));
                    }

                    // The container is removed only when it held an object; a non-object value
                    // under firebase stays in place and is passed on as an ordinary parameter.
                    jsonObject.remove(cname);
                }
            }
        }
    }

    /**
     * Maps each JSON value to the Bundle type that logEvent takes. Nested objects become their
     * JSON text, and any other type becomes its String.valueOf form.
     */
    private static Bundle getParamBundle(JSONObject jsonObject) {
        Bundle param = new Bundle();
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String pKey = keys.next();
                Object obJect = jsonObject.opt(pKey);
                // opt returns null only for a missing key. A JSON null arrives as JSONObject.NULL,
                // falls through to the last branch, and becomes the string null.
                if (obJect == null) {
                    UniSdkUtils.w(TAG, "null value for [" + pKey + "]");
                    continue;
                }
                if (obJect instanceof String) {
                    param.putString(pKey, (String) obJect);
                } else if (obJect instanceof Integer) {
                    param.putInt(pKey, (Integer) obJect);
                } else if (obJect instanceof Long) {
                    param.putLong(pKey, (Long) obJect);
                } else if (obJect instanceof Boolean) {
                    param.putBoolean(pKey, (Boolean) obJect);
                } else if (obJect instanceof Double) {
                    param.putDouble(pKey, (Double) obJect);
                } else if (obJect instanceof Float) {
                    param.putFloat(pKey, (Float) obJect);
                } else if (obJect instanceof JSONObject) {
                    param.putString(pKey, obJect.toString());
                } else if (obJect instanceof JSONArray) {
                    // Arrays become String arrays, and each element is converted with toString; a
                    // Java null element becomes an empty string.
                    JSONArray jsonArray = (JSONArray) obJect;
                    String[] array = new String[jsonArray.length()];
                    for (int i = 0; i != jsonArray.length(); i++) {
                        Object tmpOb = jsonArray.opt(i);
                        array[i] = tmpOb != null ? tmpOb.toString() : "";
                    }
                    param.putStringArray(pKey, array);
                } else {
                    param.putString(pKey, String.valueOf(obJect));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return param;
    }

    @Override
    protected void trackCustomEvent(String eventName, String jsonStr) {
        // Events are dropped while init has not fully succeeded.
        if (!mFirebaseInited || mFirebaseAnalytics == null) {
            UniSdkUtils.e(TAG, getChannel() + " is not init yet!");
            return;
        }

        UniSdkUtils.i(TAG, "trackCustomEvent: " + eventName);
        UniSdkUtils.i(TAG, "trackCustomEvent: " + jsonStr);

        // 1. 参数处理
        if(TextUtils.isEmpty(eventName)) {
            UniSdkUtils.w(TAG, "eventName MUST BE VALID");
            return;
        }

        try {
            Bundle param = null;
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject jsonObject = new JSONObject(jsonStr);

                // contains means both firebase and firebase_analytics in ad_channel match. Once
                // the advert class is registered, such events are left to it and not logged here.
                if (mAdvertReady && jsonObject.has("ad_channel") && jsonObject.optString("ad_channel", "").contains(CHANNEL)) {
                    UniSdkUtils.i(TAG, "[com.netease.advertSdk.SdkFirebase]" + " included and ad_channel passed [" + CHANNEL + "], so not to deal with this event tracking.");
                    return;
                }

                // Only a JSON object under the firebase key is deferred; before mAdvertReady is
                // set, the same object is flattened by checkJson and logged here.
                if (mAdvertReady && jsonObject.has(CHANNEL) && jsonObject.opt(CHANNEL) instanceof JSONObject) {
                    UniSdkUtils.i(TAG, "[com.netease.advertSdk.SdkFirebase]" + " included and json to [" + CHANNEL + "] was passed, so not to deal with this event tracking.");
                    return;
                }

                checkJson(jsonObject);
                param = getParamBundle(jsonObject);
            }

            // param stays null only when jsonStr is empty, so the event is then logged with an
            // empty Bundle.
            if (param == null) {
                param = new Bundle();
            }

            // 2. 调用sdk API
            mFirebaseAnalytics.logEvent(eventName/*event type*/, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The account, payment and manager hooks below do nothing, and the login getters return null.
     */
    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void openManager() {

    }

    @Override
    public void upLoadUserInfo() {

    }
}
