/*
 * Bridges to an optional host SDK. Most entry points first check that SdkBase could be loaded when
 * this class was initialized and that SdkMgr has an instance, and fall back to defaults otherwise.
 * The class reads string and integer properties from that instance and picks the client-log
 * endpoint from built-in addresses and property overrides. sendClientLog signs a JSON payload with
 * the JF_LOG_KEY property and queues it as a POST on the HTTP queue named LOG.
 */
package com.netease.mcount.util;

import android.text.TextUtils;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.utils.HTTPQueue;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class SdkClientLog {

    /**
     * This is evaluated once, when the class is loaded, and never changes afterwards.
     */
    private final static boolean sdkPresent = CommonUtils.isClassPresent("com.netease.ntunisdk.base.SdkBase");

    private static String cachedSdkVersion = null;

    public static String getStringProp(String name, String defaultValue) {
        if (!isSdkAvailable()) {
            return defaultValue;
        }

        //noinspection ConstantConditions
        return SdkMgr.getInst().getPropStr(name, defaultValue);
    }

    public static String getUniSdkVersion() {
        if (!isSdkAvailable()) {
            return "";
        }

        if (cachedSdkVersion != null) {
            return cachedSdkVersion;
        }

        String version = null;

        try {
            final GamerInterface inst = SdkMgr.getInst();
            final Method method = SdkBase.class.getDeclaredMethod("getUniSDKVersion");
            method.setAccessible(true);
            //noinspection ConstantConditions
            version = (String) method.invoke(inst);
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        // A failure is cached as an empty string and is not retried. When the SDK is unavailable
        // nothing is cached, so the check runs again on the next call.
        cachedSdkVersion = (version != null ? version : "");

        return cachedSdkVersion;
    }

    public static boolean isEbEnabled() {
        if (!isSdkAvailable()) {
            return false;
        }

        // Only the property value 1 turns EB on; a missing property reads as -1.
        return SdkMgr.getInst().getPropInt("EB", -1) == 1;
    }

    private static boolean isSdkAvailable() {
        return sdkPresent && SdkMgr.getInst() != null;
    }

    public static boolean isClientLogSupported() {
        if (!isSdkAvailable()) {
            return false;
        }

        final int sdkVersion = SdkMgr.getInst().getPropInt("BASE_VERSION_CODE", 0);

        // Client log needs BASE_VERSION_CODE of at least 188 and a loadable ClientLog class.
        return sdkVersion >= 188 && CommonUtils.isClassPresent("com.netease.ntunisdk.base.utils.clientlog.ClientLog");
    }

    public static boolean isSdkPresent() {
        return sdkPresent;
    }

    public static String getClientLogUrl() {
        if (!isSdkAvailable()) {
            return "https://applog.primary.example/client/sdk/clientlog";
        }

        // Precedence from lowest to highest is: the built-in address chosen by isEbEnabled, then a
        // non-empty JF_CLIENT_LOG_URL, then, only when EB is on, a non-empty
        // JF_OVERSEA_CLIENT_LOG_URL.
        String clientLogUrl = isEbEnabled() ? "https://applog.oversea.example/client/sdk/clientlog" : "https://applog.primary.example/client/sdk/clientlog";

        if (!TextUtils.isEmpty(SdkMgr.getInst().getPropStr("JF_CLIENT_LOG_URL"))) {
            clientLogUrl = SdkMgr.getInst().getPropStr("JF_CLIENT_LOG_URL");
        }

        if (isEbEnabled() && !TextUtils.isEmpty(SdkMgr.getInst().getPropStr("JF_OVERSEA_CLIENT_LOG_URL"))) {
            clientLogUrl = SdkMgr.getInst().getPropStr("JF_OVERSEA_CLIENT_LOG_URL");
        }

        return clientLogUrl;
    }


    public static String buildClientLogUrl(String ending) {
        // Only the endpoint's origin is kept, so ending is appended right after the authority and
        // must supply its own leading slash and path.
        String start = CommonUtils.getUrlOrigin(getClientLogUrl());

        return start + ending;
    }

    public static void sendClientLog(JSONObject payload) {
        if (payload == null) {
            return;
        }

        // Without a signing key nothing is sent, and the payload is dropped silently.
        String jfLogKey = getStringProp("JF_LOG_KEY", "");
        if (TextUtils.isEmpty(jfLogKey)) {
            return;
        }

        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = "POST";
        item.url = getClientLogUrl();
        item.bSync = true;
        item.leftRetry = 0;
        item.transParam = "JF_CLIENT_LOG_URL";
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");

        // The same serialized string is both signed and sent, so the signature covers exactly the
        // body that goes out.
        String payloadStr = payload.toString();

        String signature = CommonUtils.signHmacSha256(jfLogKey, payloadStr);

        // The signature is the lowercase hex HMAC-SHA256 of the body, keyed with JF_LOG_KEY.
        headers.put("Gas3-Clientlog-Signature", signature);

        item.setHeaders(headers);
        item.setBody(payloadStr);

        HTTPQueue.getInstance("LOG").addItem(item);
    }
}
