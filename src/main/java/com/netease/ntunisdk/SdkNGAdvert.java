/*
 * Forwards custom tracking events to advertising analytics channels, acting as a second-level
 * channel with no login server and no payment. init copies the game id, an "EB" flag and the
 * advertising id into AdvertMgr, then starts AdvertMgr and reports success. trackCustomEvent is
 * the main path. It may re-run itself on a worker thread. It then calls spcTrackEvent to fan the
 * raw event out to every SdkBase instance flagged as a tracking channel. Finally it routes the
 * JSON by an "ad_channel" list, by per-channel keys to AdvertMgr, or through SdkMgr.ntExtendFunc.
 * extendFunc turns JSON commands addressed to this channel into trackCustomEvent calls and answers
 * through extendFuncCall with a respCode when it cannot.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.GaidUtils;
import com.netease.ntunisdk.utils.ADStrUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkNGAdvert extends SdkBase {
    private static final String TAG = "UniSDK ngadvert";
    private static final String CHANNEL = "ngadvert";
    private static final String SDK_VERSION = "1.2.0";
    private static final String METHOD_NGADVERT_TRACK_EVENT = "ngAdvertTrackEvent";

    /**
     * Channel names whose value in the old key-per-channel JSON format goes straight to
     * AdvertMgr.trackEvent. Because this is a HashSet, the order in which channels are called is
     * not fixed.
     */
    private final HashSet<String> advertListConst = new HashSet<>();
    /**
     * Keys whose value is wrapped into an extend-function JSON and sent through
     * SdkMgr.ntExtendFunc instead of AdvertMgr.
     */
    private final HashSet<String> newAdList = new HashSet<>();
    /**
     * Built lazily on the first spcTrackEvent call and never rebuilt afterwards; null means it has
     * not been built yet.
     */
    private HashSet<SdkBase> adInstSet;
    /**
     * Reflective handle to SdkBase.trackCustomEvent. If the lookup fails it stays null, which
     * turns off the fan-out in spcTrackEvent.
     */
    private Method mtTrackEvent;

    public SdkNGAdvert(Context ctx) {
        super(ctx);

        setPropInt("INNER_MODE_NO_PAY", 1);//sdk没有支付功能
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);//sdk是二级渠道
        initAdvertListConst();
    }

    private void initAdvertListConst() {
        advertListConst.add("appsflyer");
        advertListConst.add("adjust");
        advertListConst.add("firebase");
        advertListConst.add("facebook");
        advertListConst.add("singular");
        advertListConst.add("segment");

        /*通过ntExtendFunc转发的广告统计渠道(目前只有mrgs)*/
        newAdList.add("mrgs");
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init...");

        // The game id, flag and advertising id are all written into AdvertMgr before
        // AdvertMgr.init(myCtx) is called further down.
        if (!TextUtils.isEmpty(SdkMgr.getInst().getPropStr("JF_GAMEID"))) {
            AdvertMgr.getInst().setPropStr("JF_GAMEID", SdkMgr.getInst().getPropStr("JF_GAMEID"));
        }
        if (SdkMgr.getInst().hasFeature("EB")) {
            AdvertMgr.getInst().setPropStr("EB", "1");
        }
        try {
            // Class.forName throws ClassNotFoundException when the type is absent instead of
            // returning null, so the catch below is what handles a missing callback type.
            if (Class.forName("com.netease.ntunisdk.base.utils.GaidUtils$Callback") != null) {
                UniSdkUtils.d(TAG, "GaidUtils$Callback is ready.");
                // Both the returned cached id and the later callback write the same two AdvertMgr
                // properties. The returned value is skipped when it is empty; the callback writes
                // whatever it receives.
                String gaid = GaidUtils.getCachedGaid(new GaidUtils.Callback() {

                    @Override
                    public void done(String gaid) {
                        UniSdkUtils.d(TAG, "gaid = " + gaid);
                        AdvertMgr.getInst().setPropStr("UNISDK_DEVICE_ID", gaid);
                        AdvertMgr.getInst().setPropStr("ANDROID_ADVERTISING_ID", gaid);
                    }
                });
                if (!TextUtils.isEmpty(gaid)) {
                    UniSdkUtils.d(TAG, "gaid = " + gaid);
                    AdvertMgr.getInst().setPropStr("UNISDK_DEVICE_ID", gaid);
                    AdvertMgr.getInst().setPropStr("ANDROID_ADVERTISING_ID", gaid);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        registerExtendFunc();
        AdvertMgr.getInst().init(myCtx);

        // The listener always gets 0, whatever happened with the advertising id.
        listener.finishInit(0);
    }


    private void registerExtendFunc() {

    }

    @Override
    public void login() {
        // Fixed placeholder uid and session. getLoginUid and getLoginSession return these only
        // while hasLogin() is true.
        setPropStr("UIN", "NGAdvertUid");
        setPropStr("SESSION", "NGAdvertSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        }else {
            return "not_login";
        }
    }

    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        }else {
            return "";
        }
    }

    @Override
    public void logout() {
    }

    @Override
    public void exit() {
        AdvertMgr.getInst().exit();
    }

    /**
     * Example: on the main thread, {"asynchronous":"1","ad_channel":"a;b"} starts a thread with
     * {"ad_channel":"a;b"} and returns. That thread's call then runs spcTrackEvent and calls
     * AdvertMgr.trackEvent for "a" and "b", each with "{}".
     */
    @Override
    protected void trackCustomEvent(String eventName, String jsonParam) {

        //处理异步统计
        try {
            if (!TextUtils.isEmpty(jsonParam)) {
                JSONObject jsonObject = new JSONObject(jsonParam);
                String isAsync = jsonObject.optString("asynchronous");
                // The hop to a worker thread only happens on the main looper; calls already on
                // another thread run synchronously. Removing the key stops the thread's own call
                // from spawning yet another thread.
                if ("1".equals(isAsync) && (Looper.myLooper() == Looper.getMainLooper())) {
                    jsonObject.remove("asynchronous");
                    String param = jsonObject.toString();
                    Thread thread = new Thread(() -> {
                        trackCustomEvent(eventName, param);
                    });
                    thread.start();
                    return;
                }
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "trackCustomEvent Exception: " + e.getMessage());
        }


        try {

            // Called before the empty checks, so flagged instances receive events even when the
            // name or the params are empty.
            spcTrackEvent(eventName, jsonParam);

            if (TextUtils.isEmpty(eventName)) {
                UniSdkUtils.w(TAG, "eventName is empty");
                return;
            }

            if (TextUtils.isEmpty(jsonParam)) {
                UniSdkUtils.w(TAG, "json param is empty");
                return;
            }

            JSONObject jsonObject = new JSONObject(jsonParam);
            // Removes the flag for calls made off the main thread, so it is never forwarded as an
            // event parameter.
            jsonObject.remove("asynchronous");

            String adChannels = jsonObject.optString("ad_channel");
            if (!TextUtils.isEmpty(adChannels)) {
                UniSdkUtils.d(TAG, "ad_channel = " + adChannels);
                jsonObject.remove("ad_channel");
                // String.split drops trailing empty parts, but "a;;b" still yields an empty middle
                // channel that is passed on. Every channel receives the same JSON with ad_channel
                // removed.
                String[] adChList = adChannels.split(";");
                if (adChList != null && adChList.length > 0) {
                    for (String adChannel : adChList) {
                        AdvertMgr.getInst().trackEvent(eventName, adChannel, jsonObject.toString(), null);
                    }
                }
            }else {
                /*兼容以渠道名称为键的旧格式， 例如{"appsflyer":{ }, "facebook":{ }}
                 * 每个渠道的参数分别上报给对应渠道
                 */
                if (advertListConst != null) {
                    // Each present key sends its own value as a string, so a nested object is sent
                    // as its JSON text. The newAdList loop below also runs, so both formats can
                    // share one payload.
                    for (String adCh : advertListConst) {
                        if (jsonObject.has(adCh)) {
                            final String param = jsonObject.optString(adCh);
                            UniSdkUtils.d(TAG, "adCh = " + adCh + ", param = " + param);
                            AdvertMgr.getInst().trackEvent(eventName, adCh, param, null);
                        }
                    }
                }

                /*新增的统计渠道(主要是mrgs)， 通过ntExtendFunc转发， 格式为
                 * {"paramJson":{params}, "channel":"mrgs", "methodId":"ngAdvertTrackEvent", "eventName":"pay"}
                 */
                if (newAdList != null) {
                    for (String adCh : newAdList) {
                        if (jsonObject.has(adCh)) {
                            final String param = jsonObject.optString(adCh);
                            JSONObject extendJson = new JSONObject();
                            // JsonUtils.isJson decides whether the value is nested as an object
                            // under paramJson or kept as text under paramStr.
                            if (JsonUtils.isJson(param)) {
                                extendJson.put("paramJson", new JSONObject(param));
                            } else {
                                extendJson.put("paramStr", param);
                            }
                            extendJson.put("channel", adCh);
                            extendJson.put("methodId", METHOD_NGADVERT_TRACK_EVENT);
                            extendJson.put("eventName", eventName);

                            UniSdkUtils.d(TAG, "newAd extendJson = " + extendJson.toString());
                            // Example: eventName "pay" with {"k":{"a":1}}, where k is in
                            // newAdList, sends
                            // {"paramJson":{"a":1},"channel":"k","methodId":"ngAdvertTrackEvent","eventName":"pay"}.
                            SdkMgr.getInst().ntExtendFunc(extendJson.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "trackCustomEvent Exception: " + e.getMessage());
        }
    }

    /**
     * Collects every instance whose INNER_MODE_TRACKING_CHANNEL is non-zero from three places: the
     * SDK instance map, the login SDK instance map, and the SdkMgr instance itself. The HashSet
     * keeps an instance that appears twice only once.
     */
    private void spcTrackEvent(String eventName, String jsonParam) {
        try {
            // If an exception stops the build partway, the set stays partly filled and is never
            // retried, because it is already non-null.
            if (null == adInstSet) {
                adInstSet = new HashSet<>();
                try {
                    Map map = ((SdkBase) SdkMgr.getInst()).getSdkInstMap();
                    UniSdkUtils.i(TAG, "map: " + map);
                    for (Object o : map.values()) {
                        SdkBase sb = (SdkBase) o;
                        if (sb.getPropInt("INNER_MODE_TRACKING_CHANNEL", 0) != 0) {
                            adInstSet.add(sb);
                        }
                    }

                    Map map2 = ((SdkBase) SdkMgr.getInst()).getLoginSdkInstMap();
                    UniSdkUtils.i(TAG, "loginMap: " + map2);
                    for (Object o : map2.values()) {
                        SdkBase sb = (SdkBase) o;
                        if (sb.getPropInt("INNER_MODE_TRACKING_CHANNEL", 0) != 0) {
                            adInstSet.add(sb);
                        }
                    }

                    SdkBase sb = (SdkBase) SdkMgr.getInst();
                    if (sb.getPropInt("INNER_MODE_TRACKING_CHANNEL", 0) != 0) {
                        adInstSet.add(sb);
                    }

                    // getDeclaredMethod with setAccessible reaches the protected method, and
                    // invoke still dispatches to each subclass's override.
                    mtTrackEvent = SdkBase.class.getDeclaredMethod("trackCustomEvent", String.class, String.class);
                    mtTrackEvent.setAccessible(true);
                    UniSdkUtils.i(TAG, "set: " + adInstSet);
                    UniSdkUtils.i(TAG, "method: " + mtTrackEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != mtTrackEvent && !adInstSet.isEmpty()) {
                for (SdkBase obSb : adInstSet) {
                    try {
                        // A failure in one instance is only printed and does not stop the
                        // remaining instances. The outer Throwable catch keeps trackCustomEvent
                        // running whatever happens here.
                        mtTrackEvent.invoke(obSb, eventName, jsonParam);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void checkOrder(OrderInfo order) {
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public void openManager() {

    }

    /**
     * Accepts commands whose channel is empty or equals "ngadvert" in any letter case. Example:
     * {"methodId":"trackCustomEvent","channel":"ngadvert","eventName":"pay","ad_channel":"x"}
     * becomes trackCustomEvent("pay", "{\"ad_channel\":\"x\"}").
     */
    @Override
    public void extendFunc(String jsonStr) {
        UniSdkUtils.i(TAG, "extendFunc:" + jsonStr);

        JSONObject retObj = new JSONObject();
        String adChannel = "";
        try {
            retObj = new JSONObject(jsonStr);
            String methodId = retObj.optString("methodId");
            adChannel = retObj.optString("channel");

            //判断上报的渠道号是否一致，不是就直接return
            if (!TextUtils.isEmpty(adChannel) && !getChannel().equalsIgnoreCase(adChannel)) {
                return;
            }

            //两个methodId按同一方式处理
            if ("trackCustomEvent".equalsIgnoreCase(methodId) || "ntTrackCustomEvent".equalsIgnoreCase(methodId)) {
                String eventName = retObj.optString("eventName");
                if (TextUtils.isEmpty(eventName)) {
                    // respCode 2 marks a required field that is missing. The reply echoes the
                    // whole request JSON with the code added.
                    retObj.put("respCode", 2);
                    retObj.put("respMsg", "event required");
                    extendFuncCall(retObj.toString());
                }else {
                    retObj.remove("methodId");
                    retObj.remove("eventName");
                    retObj.remove("channel");
                    trackCustomEvent(eventName, retObj.toString());
                }
            }else if ("LogAdsEvent".equalsIgnoreCase(methodId)) {
                String eventType = retObj.optString("event_type");
                if (TextUtils.isEmpty(eventType)) {
                    retObj.put("respCode", 2);
                    retObj.put("respMsg", "event_type required");
                    extendFuncCall(retObj.toString());
                }else {
                    // For LogAdsEvent, event_type serves as the event name and the parameters come
                    // from ADStrUtils.transformLogAdsEventJson.
                    trackCustomEvent(eventType, ADStrUtils.transformLogAdsEventJson(retObj).toString());
                }
            }else {
                // An unknown methodId is answered with respCode 1 only when a channel was named.
                // Otherwise it is ignored silently.
                if (!TextUtils.isEmpty(adChannel)) {
                    retObj.put("respCode", 1);
                    retObj.put("respMsg", "methodId not exist");
                    extendFuncCall(retObj.toString());
                }
            }
        }catch (Exception e) {
            UniSdkUtils.e(TAG, "extendFunc JSONException:" + e.getMessage());
            // If the input itself failed to parse, adChannel is still empty, so no reply is sent.
            // The 10000 reply only follows failures that happen after the channel has been read.
            if (!TextUtils.isEmpty(adChannel)) {
                //上报渠道存在的时候直接回调
                try {
                    retObj.put("respCode", 10000);
                    retObj.put("respMsg", "unknow error:" + e.getMessage());
                    extendFuncCall(retObj.toString());
                } catch (JSONException jsonException) {
                    UniSdkUtils.e(TAG, "extendFunc JSONException:" + jsonException.getMessage());
                }
            }
        }
    }

}
