/*
 * Acts as an advertising-only second channel that routes JSON extension requests either to the
 * AppsFlyer library or to SdkAppsflyer._appsflyerInit with a configured AfData. extendFunc parses
 * each request and rejects it unless its channel is "appsflyer", or is empty for a whitelisted
 * method. It then dispatches on methodId. Results from purchase validation and OneLink generation
 * arrive later: the callbacks write into the same request object and pass it to extendFuncCall.
 * The disableAccessDataCalled flag is shared by gameLoginSuccess and the disableAccessData method,
 * so the GAID-disabled init runs at most once per instance. Login, order and account methods are
 * empty.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.netease.advertSdk.AfData;
import com.netease.advertSdk.SdkAppsflyer;
import com.netease.advertSdk.Utils;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkAppsflyerAd extends SdkBase {
    private static final String TAG = "SdkAppsflyerAd";
    /**
     * extendFunc compares this with a case-sensitive equals, so a request carrying "AppsFlyer" is
     * rejected as an invalid channel.
     */
    private static final String CHANNEL = "appsflyer";  // 渠道名必须要和getChannel返回值一致

    private static final String VER = "6.17.6";

    private static final String METHOD_GENERATE_ONELINK = "generateOneLink";
    private static final String METHOD_SET_SHARING_FILTER = "setSharingFilterForPartners";
    private static final String METHOD_VALIDATE_LOG_PURCHASE = "validateAndLogInAppPurchase";

    private static final String METHOD_SET_CONSENT_DATA = "setConsentData";
    private static final String NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT = "cmpOnUpdateConsent";
    private static final String NO_CHNL_METHOD_ON_PROTOCOL_LIST_CHANGED_CB = "onProtocolListChangedCallback";
    /**
     * Methods that may arrive with an empty channel field; extendFunc drops any other method whose
     * channel is empty.
     */
    private static final Set<String> sNoChnlMethodWLSet = new HashSet<>();
    private static final String METHOD_DISABLE_COLLECT_OAID = "disableCollectOaid";
    private static final String METHOD_DISABLE_ADVERTISING_IDENTIFIERS = "disableAdvertisingIdentifiers";
    private static final String METHOD_SET_OAID_DATA = "setOaidData";
    private static final String METHOD_DISABLE_ACCESS_DATA = "disableAccessData";

    static {
        sNoChnlMethodWLSet.add(NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT);
        sNoChnlMethodWLSet.add(NO_CHNL_METHOD_ON_PROTOCOL_LIST_CHANGED_CB);
    }

    /**
     * Set once the GAID-disabled AfData init has been issued, from either gameLoginSuccess or the
     * disableAccessData method, and never reset, so a second trigger on the same instance does
     * nothing.
     */
    private boolean disableAccessDataCalled = false;

    /**
     * 获得渠道名
     */
    public String getChannel(){
        return CHANNEL;
    }

    /**
     * 获得版本号
     */
    public String getSDKVersion() {
        return VER;
    } 

    @Override
    public void init(OnFinishInitListener listener) {
        // Reports success with code 0 at once; no AppsFlyer call is made here, since the calls
        // come from extendFunc and gameLoginSuccess.
        listener.finishInit(0);
    }

    @Override
    protected String getUniSDKVersion(){
        return "6.17.6" + "(" + "1" + ")";
    }

    public SdkAppsflyerAd(Context context) {
        super(context);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_ADVERTISING_CHANNEL", true);
    }

    @Override
    public void login() {
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public void checkOrder(OrderInfo order) {
    }

    @Override
    public void logout() {
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void openManager()
    {
    }

    @Override
    protected void gameLoginSuccess() {
        // Runs only when Utils.disableAccessData() is true and the disableAccessData method has
        // not already done the same init; GP_MINOR_STATUS falls back to -1 when the property is
        // unset.
        if (Utils.disableAccessData() && !disableAccessDataCalled) {
            int gpMinorStatus = SdkMgr.getInst().getPropInt("GP_MINOR_STATUS", -1);
            AfData afData = new AfData();
            afData.setDisableGaid(true);
            afData.setMinorStatus(gpMinorStatus);
            SdkAppsflyer._appsflyerInit(myCtx, afData);
            disableAccessDataCalled = true;
        }
    }

    @Override
    public void extendFunc(final String jsonStr) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonStr);
        // Declared outside the try so the catch block can decide whether to reply; it stays empty
        // if parsing fails before the channel is read, and then no error reply is sent.
        String channel = "";
        try {
            final JSONObject jsonObject = new JSONObject(jsonStr);
            String methodId = jsonObject.optString("methodId");
            channel = jsonObject.optString("channel");
            // Example: {"methodId":"cmpOnUpdateConsent"} with no channel passes because the method
            // is whitelisted. {"methodId":"generateOneLink"} with no channel, or any method with
            // channel "boostersdk", is logged and dropped without a reply.
            if ((TextUtils.isEmpty(channel) && !sNoChnlMethodWLSet.contains(methodId))
                    || (!TextUtils.isEmpty(channel) && !CHANNEL.equals(channel))) {
                UniSdkUtils.e(TAG, "invalid channel");
                return;
            }

            if (METHOD_GENERATE_ONELINK.equals(methodId)) {
                generateOneLink(jsonObject);
            } else if (METHOD_SET_SHARING_FILTER.equals(methodId)) {
                String partners = jsonObject.optString("partners");
                String[] pArr;
                // "a,b" becomes the array {"a","b"}, while a single name, or the empty string when
                // the field is missing, is passed as one value; items are not trimmed, so "a, b"
                // yields " b".
                if (partners.contains(",")) {
                    pArr = partners.split(",");
                    AppsFlyerLib.getInstance().setSharingFilterForPartners(pArr);
                } else {
                    AppsFlyerLib.getInstance().setSharingFilterForPartners(partners);
                }
            } else if (METHOD_VALIDATE_LOG_PURCHASE.equals(methodId)) {
                // The listener is registered before validateAndLogInAppPurchase is called. Either
                // callback writes errCode (0 or -1) and an empty data object into the original
                // request and returns it through extendFuncCall.
                AppsFlyerLib.getInstance().registerValidatorListener(myCtx, new AppsFlyerInAppPurchaseValidatorListener() {
                    @Override
                    public void onValidateInApp() {
                        UniSdkUtils.d(TAG, "Purchase validated successfully");
                        try {
                            jsonObject.put("errCode", 0);
                            jsonObject.put("data", new JSONObject());
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onValidateInAppFailure(String error) {
                        UniSdkUtils.d(TAG, "onValidateInAppFailure called: " + error);
                        try {
                            jsonObject.put("errCode", -1);
                            jsonObject.put("errMsg", error);
                            jsonObject.put("data", new JSONObject());
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                String publicKey = jsonObject.optString("publicKey");
                String signature = jsonObject.optString("signature");
                String originalJson = jsonObject.optString("originalJson");
                String price = jsonObject.optString("price");
                String currency = jsonObject.optString("currency");
                // Null when the field is absent; it is converted to a map and then to a string
                // before being passed to the validation call.
                JSONObject marketParams = jsonObject.optJSONObject("additionalParameters");
                AppsFlyerLib.getInstance().validateAndLogInAppPurchase(myCtx, publicKey, signature, originalJson, price, currency,
                        JsonUtils.obj2str(JsonUtils.jsonToMap(marketParams)));
            } else if (METHOD_DISABLE_ACCESS_DATA.equals(methodId)) {
                // Same init as gameLoginSuccess but without the Utils.disableAccessData() check,
                // so the game can request it directly; the shared flag keeps the two paths from
                // both running.
                if (!disableAccessDataCalled) {
                    int gpMinorStatus = SdkMgr.getInst().getPropInt("GP_MINOR_STATUS", -1);
                    AfData afData = new AfData();
                    afData.setDisableGaid(true);
                    afData.setMinorStatus(gpMinorStatus);
                    SdkAppsflyer._appsflyerInit(myCtx, afData);
                    disableAccessDataCalled = true;
                }
            } else if (METHOD_SET_CONSENT_DATA.equals(methodId)) {
                UniSdkUtils.d(TAG, "calling setConsentData...");
                // This and the following branches each build a fresh AfData with one mode flag set
                // and the whole request attached. Unlike disableAccessData, they are not guarded
                // and run on every call.
                AfData afData = new AfData();
                afData.setGameDma(true);
                afData.setJsonObj(jsonObject);
                SdkAppsflyer._appsflyerInit(myCtx, afData);
            } else if (NO_CHNL_METHOD_CMP_ON_UPDATE_CONSENT.equals(methodId)) {
                UniSdkUtils.d(TAG, "calling cmpOnUpdateConsent...");
                AfData afData = new AfData();
                afData.setCmp(true);
                afData.setJsonObj(jsonObject);
                SdkAppsflyer._appsflyerInit(myCtx, afData);
            } else if (NO_CHNL_METHOD_ON_PROTOCOL_LIST_CHANGED_CB.equals(methodId)) {
                UniSdkUtils.d(TAG, "calling onProtocolListChangedCallback...");
                // Copies the DISAGREED_PROTOCOLS property into the request as disagreedProtocol;
                // putOpt skips a null value, so the key is then left absent.
                String disagreedProtocols = SdkMgr.getInst().getPropStr("DISAGREED_PROTOCOLS");
                jsonObject.putOpt("disagreedProtocol", disagreedProtocols);
                AfData afData = new AfData();
                afData.setKoreaProtocolLauncher(true);
                afData.setJsonObj(jsonObject);
                SdkAppsflyer._appsflyerInit(myCtx, afData);
            } else if (METHOD_DISABLE_COLLECT_OAID.equals(methodId)) {
                UniSdkUtils.d(TAG, "calling disableCollectOaid...");
                AfData afData = new AfData();
                afData.setOaid(true);
                afData.setJsonObj(jsonObject);
                SdkAppsflyer._appsflyerInit(myCtx, afData);
            } else if (METHOD_DISABLE_ADVERTISING_IDENTIFIERS.equals(methodId)) {
                UniSdkUtils.d(TAG, "calling disableAdvertisingIdentifiers...");
                AfData afData = new AfData();
                // Builds the same AfData as disableCollectOaid and setOaidData; only the attached
                // request, including its methodId, differs between the three.
                afData.setOaid(true);
                afData.setJsonObj(jsonObject);
                SdkAppsflyer._appsflyerInit(myCtx, afData);
            } else if (METHOD_SET_OAID_DATA.equals(methodId)) {
                UniSdkUtils.d(TAG, "calling setOaidData...");
                AfData afData = new AfData();
                afData.setOaid(true);
                afData.setJsonObj(jsonObject);
                SdkAppsflyer._appsflyerInit(myCtx, afData);
            } else if (!TextUtils.isEmpty(channel)) {
                jsonObject.put("respCode", 1);
                jsonObject.put("respMsg", "methodId not exist");
                extendFuncCall(jsonObject.toString());
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            if (!TextUtils.isEmpty(channel)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    jsonObject.put("respCode", 10000);
                    jsonObject.put("respMsg", "unknow error:" + e.getMessage());
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e1) {
                    // just ignore
                }
            }
        }
    }

    /**
     * Builds an invite link from the request. The template id is required and is set on the
     * AppsFlyer instance before generateInviteUrl. Each linkParams entry is added as a parameter,
     * then the optional campaign and channel are applied. Without a template id it logs and
     * returns with no reply.
     */
    private void generateOneLink(final JSONObject jsonObject) {
        String onelinkTemplateId = jsonObject.optString("onelinkTemplateId");
        if (TextUtils.isEmpty(onelinkTemplateId)) {
            UniSdkUtils.e(TAG, "onelinkTemplateId is empty");
            return;
        }
        AppsFlyerLib.getInstance().setAppInviteOneLink(onelinkTemplateId);
        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(myCtx.getApplicationContext());
        JSONObject linkParams = jsonObject.optJSONObject("linkParams");
        if (linkParams != null) {
            Iterator<String> iterator = linkParams.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // optString turns numbers and booleans into their string form.
                linkGenerator.addParameter(key, linkParams.optString(key));
            }
        }
        String linkCampaign = jsonObject.optString("linkCampaign");
        if (!TextUtils.isEmpty(linkCampaign)) {
            linkGenerator.setCampaign(linkCampaign);
        }
        String linkChannel = jsonObject.optString("linkChannel");
        if (!TextUtils.isEmpty(linkChannel)) {
            linkGenerator.setChannel(linkChannel);
        }
        LinkGenerator.ResponseListener listener = new LinkGenerator.ResponseListener() {
            @Override
            public void onResponse(String s) {
                UniSdkUtils.d(TAG, "Share invite link: " + s);

                try {
                    jsonObject.putOpt("respCode", 0);
                    jsonObject.putOpt("respMsg", "succ");
                    jsonObject.putOpt("onelinkCbCode", 200);
                    jsonObject.putOpt("onelink", s);
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseError(String s) {
                UniSdkUtils.d(TAG, "onResponseError called");
                try {
                    // Errors still report respCode 0 and "succ"; the outcome is carried by
                    // onelinkCbCode, which is 200 with onelink on success and 199 with
                    // onelinkErrMsg on failure.
                    jsonObject.putOpt("respCode", 0);
                    jsonObject.putOpt("respMsg", "succ");
                    jsonObject.putOpt("onelinkCbCode", 199);
                    jsonObject.putOpt("onelinkErrMsg", s);
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        linkGenerator.generateLink(myCtx.getApplicationContext(), listener);

    }
}
