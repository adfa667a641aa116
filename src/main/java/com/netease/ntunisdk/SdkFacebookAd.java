/*
 * Serves as an advertising-only second channel around the Facebook SDK and handles three JSON
 * commands in extendFunc. fetchDeferredAppLinkData applies the Limited Data Use setting, fully
 * initializes the Facebook SDK and fetches deferred app link data. The fetch callback replies
 * through extendFuncCall with the request JSON plus the link fields. The two consent commands need
 * no channel, and they switch the Facebook SDK's automatic app event logging on or off based on
 * SdkMgr properties. Login, payment and user-info methods do nothing.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkFacebookAd extends SdkBase {

    private static final String TAG = "SdkFacebookAd";
    private static final String VER = "15.1.0";
    private static final String CHANNEL = "facebook";

    /** 获取跟随链接中数据 */
    private static final String METHOD_FETCH_DEFERRED_APPLINK_DATA = "fetchDeferredAppLinkData";
    /** cmp 用户操作信息 */
    private static final String NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT = "cmpOnUpdateConsent";
    /** 协议授权 对应处理 */
    private static final String NO_CHNL_METHOD_ON_PROTOCOL_LIST_CHANGED_CB = "onProtocolListChangedCallback";

    private static final Set<String> sMethodSet = new HashSet<>();
    static {
        sMethodSet.add(METHOD_FETCH_DEFERRED_APPLINK_DATA);
        sMethodSet.add(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT);
        sMethodSet.add(NO_CHNL_METHOD_ON_PROTOCOL_LIST_CHANGED_CB);
    }

    /**
     * The methodIds accepted when a request names no channel; any other method needs the channel
     * "facebook".
     */
    private static final Set<String> sNoChnlMethodWLSet = new HashSet<>();
    static {
        sNoChnlMethodWLSet.add(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT);
        sNoChnlMethodWLSet.add(NO_CHNL_METHOD_ON_PROTOCOL_LIST_CHANGED_CB);
    }

    public SdkFacebookAd(Context ctx) {
        super(ctx);

        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_ADVERTISING_CHANNEL", true);
    }

    @Override
    protected String getUniSDKVersion() {
        return "15.1.0(3)";
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    public void init(OnFinishInitListener listener) {
        listener.finishInit(0);
    }

    @Override
    public String getChannel() {
        return CHANNEL;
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
    public void login() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void checkOrder(OrderInfo order) {}

    @Override
    public void upLoadUserInfo() {

    }

    private void setLDU() {
        // LDU is on unless the ENABLE_LDU property is 0, and the default is 1. When on, the "LDU"
        // option is passed with country and state set to 0; when off, an empty option list is
        // passed.
        boolean enableLDU = SdkMgr.getInst().getPropInt("ENABLE_LDU", 1) != 0;
        if (enableLDU) {
            UniSdkUtils.i(TAG, "ENABLE_LDU：true");
            FacebookSdk.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
        } else {
            UniSdkUtils.i(TAG, "ENABLE_LDU：false");
            FacebookSdk.setDataProcessingOptions(new String[] {});
        }
    }

    @Override
    public void extendFunc(final String params) {
        UniSdkUtils.i(TAG, "extendFunc: " + params);

        JSONObject rlt = new JSONObject();
        String channel = "";
        // The do/while(false) lets each handled case break out to the end without running the
        // unknown-method reply.
        do {
            try {
                rlt = new JSONObject(params);
                String methodId = rlt.optString("methodId");
                channel = rlt.optString("channel");
                // Rejects a request that has no channel and a method outside the whitelist, or one
                // that names a channel other than "facebook", compared case-sensitively. For
                // example, {"methodId":"cmpOnUpdateConsent"} passes, while
                // fetchDeferredAppLinkData with no channel is rejected.
                if ((TextUtils.isEmpty(channel) && !sNoChnlMethodWLSet.contains(methodId)) ||
                    (!TextUtils.isEmpty(channel) && !CHANNEL.equals(channel))) {
                    UniSdkUtils.e(TAG, "not for this?");
                    break;
                }

                if (NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT.equals(methodId)) {
                    cmpOnUpdateConsent(rlt);
                    break;
                }
                if (NO_CHNL_METHOD_ON_PROTOCOL_LIST_CHANGED_CB.equals(methodId)) {
                    onProtocolListChangedCallback(rlt);
                    break;
                }

                if (METHOD_FETCH_DEFERRED_APPLINK_DATA.equals(methodId)) {
                    // The LDU options are set before auto-init is enabled and the SDK is fully
                    // initialized, so they are already in place when the fetch runs.
                    setLDU();
                    FacebookSdk.setAutoInitEnabled(true);
                    FacebookSdk.fullyInitialize();
                    // The callback writes into the parsed request, so the caller gets back its own
                    // fields plus the results.
                    final JSONObject finalRlt= rlt;
                    AppLinkData.fetchDeferredAppLinkData(myCtx,
                            new AppLinkData.CompletionHandler() {
                                @Override
                                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                                    try {
                                        // respCode is 0 whenever the callback runs, and code tells
                                        // the two cases apart. It is 199 with errMsg when
                                        // appLinkData is null, and 200 with the link fields
                                        // otherwise.
                                        finalRlt.putOpt("respCode", 0);
                                        finalRlt.putOpt("respMsg", "succ");
                                        if (appLinkData == null) {
                                            finalRlt.putOpt("code", 199);
                                            finalRlt.putOpt("errMsg", "appLinkData is null");
                                        } else {
                                            finalRlt.putOpt("code", 200);

                                            Uri targetUri = appLinkData.getTargetUri();
                                            // A null URI, link JSON or argument bundle becomes "",
                                            // so each of these keys is present as a string.
                                            finalRlt.putOpt("targetUri", targetUri == null ? "" : targetUri.toString());

                                            JSONObject appLinkDataJson = appLinkData.getAppLinkData();
                                            finalRlt.putOpt("appLinkData", appLinkDataJson == null ? "" : appLinkDataJson.toString());

                                            Bundle argumentBundle = appLinkData.getArgumentBundle();
                                            finalRlt.putOpt("argumentBundle", argumentBundle == null ? "" : bundle2jsonstr(argumentBundle));

                                            // putOpt skips a null value, so promotionCode or ref
                                            // is left out when the link lacks it.
                                            finalRlt.putOpt("promotionCode", appLinkData.getPromotionCode());

                                            finalRlt.putOpt("ref", appLinkData.getRef());

                                            finalRlt.putOpt("isAutoAppLink", appLinkData.isAutoAppLink());
                                        }
                                        extendFuncCall(finalRlt.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    );
                    break;
                }

                // Reached only with an unknown methodId. A reply with respCode 1 is sent only when
                // a channel was named.
                if (!TextUtils.isEmpty(channel)) {
                    rlt.put("respCode", 1);
                    rlt.put("respMsg", "methodId not exist");
                    extendFuncCall(rlt.toString());
                }

            } catch (Exception e) {
                UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
                // An error gets a reply with respCode 10000 only when channel had been read, and
                // that reply carries the parsed request's own fields.
                if (!TextUtils.isEmpty(channel)) {
                    try {
                        rlt.put("respCode", 10000);
                        rlt.put("respMsg", "unknow error:" + e.getMessage());
                        extendFuncCall(rlt.toString());

                    } catch (JSONException e1) {

                    }
                }
            }
        } while (false);
    }

    private void cmpOnUpdateConsent(final JSONObject params) {
        UniSdkUtils.d(TAG, "calling cmpOnUpdateConsent...");
        // Logging is enabled when notInEEA is true. Otherwise it is enabled only if the
        // NT_CMP_CONSENT_VENDOR_LIST property contains "s7".
        if (params.optBoolean("notInEEA")) {
            UniSdkUtils.d(TAG, "calling setAutoLogAppEventsEnabled(true)...");
            FacebookSdk.setAutoLogAppEventsEnabled(true);
        } else {
            String cmpVendorsIds = SdkMgr.getInst().getPropStr("NT_CMP_CONSENT_VENDOR_LIST");
            if (!TextUtils.isEmpty(cmpVendorsIds) && cmpVendorsIds.contains("s7")) {
                UniSdkUtils.d(TAG, "calling setAutoLogAppEventsEnabled(true)...");
                FacebookSdk.setAutoLogAppEventsEnabled(true);
            } else {
                UniSdkUtils.d(TAG, "calling setAutoLogAppEventsEnabled(false)...");
                FacebookSdk.setAutoLogAppEventsEnabled(false);
            }
        }
    }

    private void onProtocolListChangedCallback(final JSONObject params) {
        UniSdkUtils.d(TAG, "calling onProtocolListChangedCallback...");
        // 拒绝列表
        final String disagreeProtocols = SdkMgr.getInst().getPropStr("DISAGREED_PROTOCOLS");
        // This is a substring test, so any entry containing "event_promotion" turns automatic
        // logging off, and all other values turn it on.
        if (disagreeProtocols.contains("event_promotion")) {
            UniSdkUtils.d(TAG, "disagree event_promotion, calling setAutoLogAppEventsEnabled(false)...");
            FacebookSdk.setAutoLogAppEventsEnabled(false);
        } else {
            UniSdkUtils.d(TAG, "agree event_promotion, calling setAutoLogAppEventsEnabled(true)...");
            FacebookSdk.setAutoLogAppEventsEnabled(true);
        }
    }

    /**
     * Converts each bundle value with JSONObject.wrap, and any key whose put throws is skipped.
     */
    private String bundle2jsonstr(final Bundle bundle) {
        JSONObject rlt = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                rlt.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {

            }
        }
        return rlt.toString();
    }
}
