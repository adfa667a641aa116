/*
 * Answers device-information requests sent as JSON with a methodId, passing each to one helper and
 * returning its string; extendFunc also sends that string to the module callback. The udid, the
 * ANDROID_ID-free udid and the unisdk device id are made on first use. They are cached through
 * Utils, so later calls and later starts return the same value. The transaction ids and app
 * channel live in fields for the instance's lifetime. Errors come back as JSON with respCode and
 * respMsg.
 */
package com.netease.ntunisdk.modules.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.base.ModuleBase;
import com.netease.ntunisdk.modules.base.utils.LogModule;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The "deviceInfo" module: device identifiers and network state. Each answer is returned and also
 * handed to the callbacks the source registered for "deviceInfo".
 * Identifiers are made once and kept in the device-info cache, so they stay stable across starts;
 * the transaction id is made once per process.
 */
public class DeviceInfoModule extends ModuleBase {

    private static final String TAG = "DeviceInfo";

    private String transId;
    private String transIdNoAndroidId;
    private String appChannel;

    public DeviceInfoModule() {
        super("deviceInfo");
    }

    @Override
    public String extendFunc(String source, String json, Object... extras) {
        // The answer is both returned and passed to callback, including "" and error answers.
        String answer = answer(source, json);
        callback(source, answer);
        return answer;
    }

    private String answer(String source, String json) {
        // With no context nothing can be read; the log calls this case before init.
        if (mContext == null) {
            LogModule.w(TAG, "extendFunc before init, from " + source);
            return "";
        }
        try {
            // Malformed JSON throws here and is answered with PARAMS_ERROR and the exception's
            // message.
            JSONObject request = new JSONObject(json);
            String methodId = request.optString("methodId");
            boolean isNoAndroidId = request.optBoolean("isNoAndroidId", false);
            switch (methodId) {
                case "getUDID":
                    return getUDID(isNoAndroidId);
                case "getUnisdkDeviceId":
                    return getUnisdkDeviceId();
                case "getTransId":
                    return getTransId(isNoAndroidId);
                case "getAppChannel":
                    return getAppChannel();
                case "getNetworkType":
                case "ntGetNetworktype":
                    return getNetworkType();
                case "getNetworkInfoJson":
                    return getNetworkInfoJson();
                case "getDeviceBaseInfo":
                    return getDeviceBaseInfo(isNoAndroidId);
                default:
                    return error(Constant.METHODID_NOT_EXIST, "methodId not exist: " + methodId);
            }
        } catch (Exception e) {
            LogModule.w(TAG, "extendFunc failed: " + e);
            // String.valueOf turns a null message into the text "null", so respMsg is always
            // present.
            return error(Constant.PARAMS_ERROR, String.valueOf(e.getMessage()));
        }
    }

    private static String error(int code, String msg) {
        try {
            return new JSONObject().put("respCode", code).put("respMsg", msg).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A usable ANDROID_ID gives a hashed, stable UDID; without one (or when the caller forbids
     * it) a random id is made and kept.
     */
    private String getUDID(boolean isNoAndroidId) throws Exception {
        // Separate cache keys keep the two kinds apart, so a caller asking without ANDROID_ID
        // never gets the ANDROID_ID-based value.
        String key = isNoAndroidId ? "udid_no_android_id" : "udid";
        String udid = Utils.spGet(mContext, key);
        // spGet gives "" when nothing is cached, which isEmpty treats like null.
        if (!TextUtils.isEmpty(udid)) {
            return udid;
        }
        String androidId = isNoAndroidId ? null
                : Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An ANDROID_ID shorter than 15 characters, or equal to the one excluded value, is
        // rejected, and a random id is used instead.
        if (androidId != null && androidId.length() >= 15 && !"9774d56d682e549c".equals(androidId)) {
            // The same ANDROID_ID always yields the same udid, so it comes back unchanged even
            // after the cache is cleared.
            udid = WvDeviceIdUtils.digestHex("MD5", ("ANDROID_ID_4_LOGIN:" + androidId).getBytes(StandardCharsets.UTF_8));
        } else {
            // A dashless UUID of 32 hex characters; because it is random, it stays stable only
            // through the cache.
            udid = UUID.randomUUID().toString().replace("-", "");
        }
        Utils.spCache(mContext, key, udid);
        return udid;
    }

    private String getUnisdkDeviceId() {
        String deviceId = Utils.spGet(mContext, "unisdk_device_id");
        if (TextUtils.isEmpty(deviceId)) {
            // Unlike the udid, this one keeps its dashes, giving the 36-character UUID form.
            deviceId = UUID.randomUUID().toString();
            Utils.spCache(mContext, "unisdk_device_id", deviceId);
        }
        return deviceId;
    }

    /**
     * udid_millis_random9, made once per process.
     */
    private synchronized String getTransId(boolean isNoAndroidId) throws Exception {
        // synchronized, so two threads asking at once get one shared id rather than two different
        // ones.
        String id = isNoAndroidId ? transIdNoAndroidId : transId;
        if (id == null) {
            // Example: udid "ab12", millis 1000 and random 42 give "ab12_1000_000000042"; %09d
            // pads the random part to nine digits.
            id = String.format(Locale.US, "%s_%d_%09d", getUDID(isNoAndroidId), System.currentTimeMillis(),
                    new Random().nextInt(1000000000));
            if (isNoAndroidId) {
                transIdNoAndroidId = id;
            } else {
                transId = id;
            }
        }
        return id;
    }

    /**
     * APP_CHANNEL of the app's config asset ntunisdk_config; "" when it has none.
     */
    private String getAppChannel() {
        // The asset is read once; later calls return the stored value, including "" after a failed
        // read, so a missing asset is not retried.
        if (appChannel == null) {
            String channel = "";
            try {
                InputStream in = mContext.getAssets().open("ntunisdk_config");
                try {
                    byte[] data = new byte[in.available()];
                    int n = in.read(data);
                    // Math.max stops the -1 returned for an empty asset from becoming a negative
                    // length.
                    channel = new JSONObject(new String(data, 0, Math.max(n, 0), StandardCharsets.UTF_8)).optString("APP_CHANNEL");
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                LogModule.w(TAG, "ntunisdk_config unreadable: " + e);
            }
            appChannel = channel;
        }
        return appChannel;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active; callers treat both as no
        // network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * wifi, 2g, 3g, 4g, 5g, ethernet, none, or Constant.UNKNOW.
     */
    private String getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_MOBILE:
                // NR gives 5g; LTE and IWLAN give 4g; the listed older types give 2g; UNKNOWN
                // gives Constant.UNKNOW; any other subtype counts as 3g.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "5g";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return "4g";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2g";
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return Constant.UNKNOW;
                    default:
                        return "3g";
                }
            default:
                return Constant.UNKNOW;
        }
    }

    /**
     * The active network as JSON, keyed by the NetworkInfo getters; "{}" without one.
     */
    private String getNetworkInfoJson() throws Exception {
        NetworkInfo info = activeNetwork();
        // Unlike getNetworkType, a network that is present but not connected is still described,
        // with isConnected false.
        if (info == null) {
            return "{}";
        }
        return new JSONObject()
                .put("getType", info.getType())
                .put("isConnected", info.isConnected())
                .put("getDetailedState", String.valueOf(info.getDetailedState()))
                .put("getSubtype", info.getSubtype())
                .put("getSubtypeName", info.getSubtypeName())
                .toString();
    }

    /**
     * Identifiers that apps may still read; IMEI, IMSI and MAC are closed to apps on current
     * Android and are left out.
     */
    private String getDeviceBaseInfo(boolean isNoAndroidId) throws Exception {
        // getTransId also reads the udid, so both fields come from the same cached udid.
        JSONObject result = new JSONObject()
                .put("udid", getUDID(isNoAndroidId))
                .put("transId", getTransId(isNoAndroidId))
                .put("unisdkDeviceId", getUnisdkDeviceId());
        String ip = localIpAddress();
        // When no address is found, the key is left out entirely rather than set to null.
        if (ip != null) {
            result.put("localIpAddress", ip);
        }
        return result.toString();
    }

    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces are listed; gives
     * null when there is none or the listing fails.
     */
    private static String localIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogModule.w(TAG, "localIpAddress: " + e);
        }
        return null;
    }
}
