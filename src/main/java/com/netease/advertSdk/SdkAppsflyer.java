/*
 * Bridges game calls to the AppsFlyer library through static methods and shared static state. At
 * application start, appsFlyerInit reads configuration and, unless one of four consent or
 * collection checks holds, calls _appsflyerInit. That method registers a conversion listener, sets
 * the customer id, pre-install attribution and consent options, and calls start last. Separately,
 * init stores the context and currency and publishes AppsFlyer identifiers into AdvertMgr and
 * SdkMgr. Most event handlers need that stored context and only log when it is missing, while
 * attribution results come back through the listener and are saved as JSON strings in both
 * managers.
 */
package com.netease.advertSdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.StrUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkAppsflyer {

	private static final String TAG = "SdkAppsflyer";
	private static boolean gaidReady = false;
	private static String devKey;
    /**
     * Set by init and read by the event handlers; while it is null those handlers log an error and
     * return without sending anything.
     */
    private static Context ctx;
    private static String currencyCode;

    public static void init(Context mCtx, String mDevKey, String mCurrencyCode) {
        Log.i(TAG, "appsflyer init!");
        // All three fields are assigned before the checks below, so a context passed with an empty
        // dev key is still stored and later handlers will send events.
        devKey = mDevKey;
        ctx = mCtx;
        currencyCode = mCurrencyCode;

        if (TextUtils.isEmpty(devKey)) {
            Log.e(TAG, "devKey is null");
            return;
        }

        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }

        // The AppsFlyer UID and the AppUserId property are copied under the same keys into both
        // AdvertMgr and SdkMgr, so code holding either manager can read them.
        String afUid = AppsFlyerLib.getInstance().getAppsFlyerUID(mCtx);
        String afAppUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
        Log.d(TAG, "afUid = " + afUid + ", afAppUserId = " + afAppUserId);
        AdvertMgr.getInst().setPropStr("APPSFLYER_UID", afUid);
        AdvertMgr.getInst().setPropStr("APPSFLYER_APP_USER_ID", afAppUserId);
        SdkMgr.getInst().setPropStr("APPSFLYER_UID", afUid);
        SdkMgr.getInst().setPropStr("APPSFLYER_APP_USER_ID", afAppUserId);

        // IMEI and Android ID collection are switched off on every init that gets past the two
        // checks above.
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);

        // The currency is only set when non-empty, leaving the library default in place otherwise.
        if (!TextUtils.isEmpty(currencyCode)) {
            AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
        }
    }

    //登录事件
	public static void handleLogin(String userId){
		if(ctx == null){
			Log.e(TAG, "ctx is null");
			return;
		}
		AppsFlyerLib.getInstance().logEvent(ctx,"af_login", null);
	}

    //创建账号事件
	public static void handleRegister(String method){
		if(ctx == null){
			Log.e(TAG, "ctx is null");
			return;
		}
		Log.d(TAG, "method = "+method);
		Map<String, Object> eventValue = new HashMap<>();
		// An empty method leaves the value map empty, but the registration event is still logged.
		if(!TextUtils.isEmpty(method))
			eventValue.put("af_registration_method", method);
		AppsFlyerLib.getInstance().logEvent(ctx, "af_complete_registration", eventValue);
	}

    //角色升级事件
	public static void handleLevel(String level){
		// The level is checked before the context, so an empty level is rejected even when init
		// has not run.
		if(TextUtils.isEmpty(level)){
			Log.e(TAG, "level is null");
			return;
		}
		if(ctx == null){
			Log.e(TAG, "ctx is null");
			return;
		}
		Log.d(TAG, "level = "+level);
		Map<String, Object> eventValue = new HashMap<>();
		eventValue.put("af_level", level);
		AppsFlyerLib.getInstance().logEvent(ctx, "af_level_achieved", eventValue);
    }

    //充值事件,必须传充值金额
	public static void handlePurchase(String money) {
        if (TextUtils.isEmpty(money)) {
            Log.e(TAG, "money is null");
            return;
        }
        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }
        Map<String, Object> eventValue = new HashMap<>();
        // The amount goes out as the given string, unparsed, under af_revenue; an empty amount
        // sends no event at all.
        eventValue.put("af_revenue", money);
        AppsFlyerLib.getInstance().logEvent(ctx, "af_purchase", eventValue);
    }

    /**
     * Sets the customer user id without needing the context stored by init; an empty id is logged
     * and ignored.
     */
    public static void handleCustomerUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "userId is null");
            return;
        }
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }
    public static void handleCustomEvent(String eventName, String json) {
        Log.i(TAG, "SdkAppsflyer [handleCustomEvent]");

        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "eventName is null");
            return;
        }
        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }
        /**
         * stopTracking用于关闭appsflyer事件收集
         */
        if ("stopTracking".equals(eventName)) {
            Log.i(TAG, "stopTracking");
            // stop(true) halts library tracking; any json passed with this event name is ignored.
            AppsFlyerLib.getInstance().stop(true, ctx);
        }
        else {
            if (TextUtils.isEmpty(json)){
                // Empty json logs the named event with no values, using the application context.
                AppsFlyerLib.getInstance().logEvent(ctx.getApplicationContext(), eventName, null);
            } else if (JsonUtils.isJson(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // For setPartnerData the partnerId key is pulled out and the remaining keys
                    // become the partner data, e.g. {"partnerId":"p1","k":"v"} gives
                    // setPartnerData("p1", {k=v}); a missing partnerId yields an empty id.
                    if ("setPartnerData".equals(eventName)) {
                        String partnerId = jsonObject.optString("partnerId");
                        jsonObject.remove("partnerId");
                        AppsFlyerLib.getInstance().setPartnerData(partnerId, JsonUtils.jsonToMap(jsonObject));
                    } else {
                        AppsFlyerLib.getInstance().logEvent(ctx.getApplicationContext(), eventName, JsonUtils.jsonToMap(jsonObject));
                    }
                } catch (JSONException e) {
                    // A parse failure only prints the stack trace, so neither an event nor partner
                    // data is sent.
                    e.printStackTrace();
                }
            } else {
                // Text that JsonUtils rejects as JSON is dropped with only this error log.
                Log.e(TAG, "eventValue is not json");
            }
        }
    }

    public static void onResume() {
    }

    public static void onPause() {

    }

    public static void handleDeepLink() {
        Log.i(TAG, "sendDeepLinkData is deprecated");
    }

    public static void appsflyerInit(Application context) {
        // Forwards unchanged to the differently capitalised method below.
        appsFlyerInit(context);
    }

    public static void appsFlyerInit(Application context) {
        Log.i(TAG, "SdkAppsflyer [appsFlyerInit]");
        if (context == null) {
            Log.i(TAG, "SdkAppsflyer [appsFlyerInit] context is null");
            return;
        }
        // Configuration and the modules manager are initialised from the application context
        // before the four checks below are evaluated.
        Context ctx = context.getApplicationContext();
        Utils.readNtunisdkConfig(ctx);
        Utils.readConfig(ctx, "appsflyer_data");
        ModulesManager.getInst().init(ctx);

        //不采集,cmp用户,DMA用户,韩国协议用户
        if (Utils.disableAccessData() || Utils.hasCmp() || Utils.isGameDMA() || Utils.isKoreaProtocolLauncher(ctx)) {
            // When any one of the four checks holds, nothing is started at application start.
            Log.i(TAG, "don't init on application");
        } else {
            Log.i(TAG, "init on application");
            // AfData is null here, so the consent and identifier block near the end of
            // _appsflyerInit is skipped on this path.
            _appsflyerInit(ctx, null);
        }
    }

    /**
     * afData may be null; when present it supplies flags and a JSON object that drive the
     * identifier and anonymisation settings applied before start.
     */
    public static void _appsflyerInit(final Context context, AfData afData) {
        Log.i(TAG, "_appsflyerInit...");
        // The listener is handed to init below, so its callbacks arrive after this method returns
        // and only store results in the managers, log, or send a re-engagement event.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionDataLoaded]");
                if (conversionData != null) {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionDataLoaded] conversionData=" + conversionData.toString());
                    // Conversion data is stored as a JSON string under the same key in both
                    // managers so either one can read it; the main channel only once the game
                    // activity has made it (the app starts AppsFlyer before that).
                    AdvertMgr.getInst().setPropStr("onInstallConversionDataLoaded", StrUtil.mapToJson(conversionData).toString());
                    if (SdkMgr.getInst() != null) {
                        SdkMgr.getInst().setPropStr("onInstallConversionDataLoaded", StrUtil.mapToJson(conversionData).toString());
                    }
                } else {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionDataLoaded] conversionData is null");
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionFailure], errorMessage = " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution]");
                if (conversionData != null) {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] conversionData=" + conversionData.toString());
                    // App-open attribution is stored the same way as conversion data, but under
                    // its own key.
                    AdvertMgr.getInst().setPropStr("onAppOpenAttribution", StrUtil.mapStrToJson(conversionData).toString());
                    if (SdkMgr.getInst() != null) {
                        SdkMgr.getInst().setPropStr("onAppOpenAttribution", StrUtil.mapStrToJson(conversionData).toString());
                    }
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] conversionDataJsonStr=" + StrUtil.mapStrToJson(conversionData).toString());

                    // Scanning the keys sends af_re_engage at most once, because map keys are
                    // unique, and only when a key named re-engagement is present.
                    for (String cdKey : conversionData.keySet()) {
                        if ("re-engagement".equals(cdKey)) {
                            Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] contain re-engagement");
                            AppsFlyerLib.getInstance().logEvent(context, "af_re_engage", null);
                        }
                    }
                } else {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] conversionData is null");
                }
            }

            @Override
            public void onAttributionFailure(String s) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAttributionFailure], errorMessage = " + s);
            }
        };

        Log.i(TAG, "begin af init...");
        // The dev key comes from configuration read through Utils, not from the devKey field set
        // by init.
        String dk = Utils.getPropStr("APPSFLYER_DEV_KEY");
        AppsFlyerLib.getInstance().init(dk, conversionListener, context);


        // Verbose library logging is enabled only in debug builds.
        if (UniSdkUtils.isDebug) {
            Log.d(TAG, "set debug mode");
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        // Any INIT_NOT_CUID value other than "1", including an absent one, leads to setting the
        // customer id.
        String initNotCuid = Utils.getPropStr("INIT_NOT_CUID");
        if (!"1".equals(initNotCuid)) {
            Log.d(TAG, "set cuid");

            if (Utils.isGaidMust()) {
                // waitForCustomerUserId makes the library hold its session until
                // setCustomerIdAndLogSession supplies an id, so every branch below ends in that
                // call.
                AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                String gaid = Utils.getUnisdkDeviceId(true);

                if (!TextUtils.isEmpty(gaid)) {
                    Log.d(TAG, "use gaid");
                    AppsFlyerLib.getInstance().setCustomerIdAndLogSession(gaid, context);

                } else {
                    //延迟3s再获取
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Runs once, 3000 ms later, on the looper of the thread that built the
                            // Handler; if the GAID is still empty, the other device id is used
                            // even if it is empty too.
                            String gaid2 = Utils.getUnisdkDeviceId(true);

                            if (!TextUtils.isEmpty(gaid2)) {
                                Log.d(TAG, "use gaid2");
                                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(gaid2, context);

                            } else {
                                String adId = Utils.getUnisdkDeviceId(false);
                                Log.d(TAG, "gaid not ready, use adId");
                                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(adId, context);

                            }
                        }
                    }, 3000);
                }

            } else {
                // Without the GAID requirement, the non-GAID device id is used at once with no
                // delay.
                String adId = Utils.getUnisdkDeviceId(false);
                Log.d(TAG, "use adId=" + adId);
                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(adId, context);
            }

        }

        //预置预装数据
        String pre_install_attribution = Utils.getPropStr("PRE_INSTALL_ATTRIBUTION");
        if (!TextUtils.isEmpty(pre_install_attribution)) {
            // The value is a comma-separated list of media source, campaign and site id, each
            // trimmed.
            String[] attrsArr = pre_install_attribution.split(",");

            // The length check matters because splitting "," or ",," drops the trailing empty
            // strings and returns a zero-length array.
            if (attrsArr != null && attrsArr.length > 0) {
                String mediaSource = attrsArr[0].trim();
                String campaign = "";
                String siteId = "null";

                // "src, camp, 42" gives src/camp/42 and "src, camp" gives src/camp/"null"; a
                // single value or four or more values keep campaign "" and siteId as the literal
                // string "null".
                if (attrsArr.length == 3) {
                    campaign = attrsArr[1].trim();
                    siteId = attrsArr[2].trim();

                } else if (attrsArr.length == 2) {
                    campaign = attrsArr[1].trim();
                }
                Log.d(TAG, "mediaSource|campaign|siteId=" + mediaSource + "|" + campaign + "|" + siteId);
                AppsFlyerLib.getInstance().setPreinstallAttribution(mediaSource, campaign, siteId);
            }
        }

        // Everything up to start runs only when AfData was supplied, which is never the case on
        // the appsFlyerInit path.
        if (afData != null) {
            boolean isDisableGaid = afData.isDisableGaid();
            int minorStatus = afData.getMinorStatus();
            if (isDisableGaid) {//whether gaid is disabled

                // With GAID disabled, a minor status of 102 re-enables advertising identifiers and
                // any other status disables them.
                if (minorStatus == 102) {
                    AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(false);
                } else {
                    AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(true);
                }
            }

            JSONObject jsonObject = afData.getJsonObj();
            boolean isCmp = afData.isCmp();
            if (isCmp) {
                // Users flagged outside the EEA get TCF collection off and are not anonymised;
                // otherwise TCF collection is on and the outcome depends on the stored vendor
                // consent list.
                if (jsonObject.optBoolean("notInEEA")) { // not in eea
                    UniSdkUtils.d(TAG, "calling anonymizeUser(false)...");
                    AppsFlyerLib.getInstance().enableTCFDataCollection(false);
                    AppsFlyerLib.getInstance().anonymizeUser(false);

                } else {
                    AppsFlyerLib.getInstance().enableTCFDataCollection(true);
                    // 判断用户的同意数据
                    String consentVendors = SdkMgr.getInst().getPropStr("NT_CMP_CONSENT_VENDOR_LIST");
                    // This is a substring test on the whole list string, so an empty or missing
                    // list anonymises the user.
                    if (!TextUtils.isEmpty(consentVendors) && consentVendors.contains("s660")) {
                        UniSdkUtils.d(TAG, "calling anonymizeUser(false)...");
                        AppsFlyerLib.getInstance().anonymizeUser(false);
                    } else {
                        UniSdkUtils.d(TAG, "calling anonymizeUser(true)...");
                        AppsFlyerLib.getInstance().anonymizeUser(true);
                    }

                }
            }

            boolean isKoreaProtocolLauncher = afData.isKoreaProtocolLauncher();
            if (isKoreaProtocolLauncher) {
                // 判断用户的同意数据
                String disagreedProtocol = jsonObject.optString("disagreedProtocol");
                if (disagreedProtocol.contains("event_promotion")) {
                    UniSdkUtils.d(TAG, "disagree event_promotion, calling anonymizeUser(true)...");
                    AppsFlyerLib.getInstance().anonymizeUser(true);
                } else {
                    UniSdkUtils.d(TAG, "agree event_promotion, calling anonymizeUser(false)...");
                    AppsFlyerLib.getInstance().anonymizeUser(false);
                }
            }

            boolean isGameDMA = afData.isGameDma();
            if (isGameDMA) {
                // Missing keys read as false, so an empty object is treated as a GDPR user with
                // both consents false and no anonymisation.
                boolean nonGDPRUser = jsonObject.optBoolean("nonGDPRUser");
                boolean consentDataUsage = jsonObject.optBoolean("consentDataUsage");
                boolean consentAdsPersonalization = jsonObject.optBoolean("consentAdsPersonalization");

                boolean anonymizeUser = jsonObject.optBoolean("anonymizeUser");

                // Both branches apply the same anonymizeUser flag; only the consent object
                // differs.
                if (nonGDPRUser) {//非GDPR用户
                    AppsFlyerConsent consent = AppsFlyerConsent.forNonGDPRUser();
                    AppsFlyerLib.getInstance().setConsentData(consent);
                    AppsFlyerLib.getInstance().anonymizeUser(anonymizeUser);
                } else {//GDPR用户
                    AppsFlyerConsent consentForGdprUser = AppsFlyerConsent.forGDPRUser(consentDataUsage, consentAdsPersonalization);
                    AppsFlyerLib.getInstance().setConsentData(consentForGdprUser);
                    AppsFlyerLib.getInstance().anonymizeUser(anonymizeUser);
                }
            }

            //oaid开关
            boolean isOaid = afData.isOaid();
            if (isOaid) {
                // The keys are checked in order, and only the first non-empty one applies:
                // "isDisableCollectOaid" of "0" enables OAID collection, while "1" or any other
                // value disables it.
                if (!TextUtils.isEmpty(jsonObject.optString("isDisableCollectOaid"))) {
                    //字段值为"isDisableCollectOaid":String.0-开启收集,1-关闭收集
                    String isDisableCollectOaid = jsonObject.optString("isDisableCollectOaid", "1");
                    AppsFlyerLib.getInstance().setCollectOaid(!"1".equals(isDisableCollectOaid));

                } else if (!TextUtils.isEmpty(jsonObject.optString("isDisableAdvertisingIdentifiers"))) {
                    //字段值为"isDisableAdvertisingIdentifiers":String.0-开启收集,1-关闭收集
                    String isDisableAdvertisingIdentifiers = jsonObject.optString("isDisableAdvertisingIdentifiers", "0");
                    // Here only "1" disables advertising identifiers; any other non-empty value
                    // enables them.
                    AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers("1".equals(isDisableAdvertisingIdentifiers));

                } else if (!TextUtils.isEmpty(jsonObject.optString("oaid"))) {
                    //外部提供的oaid
                    AppsFlyerLib.getInstance().setOaidData(jsonObject.optString("oaid"));
                }
            }
        }

        // start comes last so that the customer id wait, pre-install attribution and consent
        // settings above are already in place when the session begins.
        AppsFlyerLib.getInstance().start(context);
    }
}
