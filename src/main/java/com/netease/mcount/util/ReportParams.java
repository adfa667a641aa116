/*
 * Builds the device and app fields attached to analytics reports and picks the report endpoint.
 * addDeviceInfo writes four identity fields into the caller's JSONObject, then merges the map from
 * collectExtraInfo without overwriting keys already present, so earlier values win. Values come
 * from the SDK manager's properties and device utility calls, and optional identifiers are added
 * only when non-empty.
 */
package com.netease.mcount.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.NetConnectivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportParams {

    /**
     * A configured UNISDK_DRPF_URL overrides the default; otherwise the region is put into one of
     * two host patterns, chosen by whether the "EB" feature is on.
     */
    public static String getDrpfUrl(String region) {
        String drpfUrl = SdkMgr.getInst().getPropStr("UNISDK_DRPF_URL");
        if (TextUtils.isEmpty(drpfUrl)) {
            if (SdkMgr.getInst().hasFeature("EB")) {
                drpfUrl = String.format("https://drpf-%s.analytics-global.example", region);
            } else {
                drpfUrl = String.format("https://drpf-%s.analytics.example", region);
            }
        }
        return drpfUrl;
    }

    /**
     * Mutates and returns the same jparam; if any step throws it returns null, and jparam may
     * already hold some of the fields.
     */
    public static JSONObject addDeviceInfo(Context ctx, JSONObject jparam) {
        try {
            String imei = UniSdkUtils.getMobileIMEI(ctx);
            String transid = UniSdkUtils.getTransid(ctx);
            int isRoot = UniSdkUtils.isDeviceRooted() ? 1 : 0;
            int isEmulator = UniSdkUtils.isEmulator(ctx) ? 1 : 0;
            jparam.put("imei", imei);
            jparam.put("transid", transid);
            jparam.put("is_root", isRoot);
            jparam.put("is_emulator", isEmulator);

            Map<String, Object> extra = collectExtraInfo(ctx);
            for (Map.Entry<String, Object> entry : extra.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();
                // Keys the caller set, including the four written just above, keep their values;
                // putOpt skips null values rather than storing them.
                if (!jparam.has(key)) {
                    jparam.putOpt(key, val);
                }
            }

            return jparam;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return null;
    }

    private static Map<String, Object> collectExtraInfo(Context ctx) {
        Map<String, Object> reportParams = new HashMap<>();

        //create time
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        String time = format.format(new Date());
        String model = UniSdkUtils.getMobileModel();
        String osVer = UniSdkUtils.getMobileVersion();
        String macAddr = UniSdkUtils.getMacAddress(ctx);
        String idfa = UniSdkUtils.getMobileIMSI(ctx);
        String channel = SdkMgr.getInst().getAppChannel();
        String sdkVer = SdkMgr.getInst().getSDKVersion(SdkMgr.getInst().getChannel());
        String network = NetConnectivity.getNetworkType(ctx);
        String supportOAID = UniSdkUtils.getUnisdkDeviceId(ctx);
        String oaid = UniSdkUtils.getOAID(ctx);
        // MSA OAID
        String msaOaid = SdkMgr.getInst().getPropStr("MSA_OAID");
        String vaid = SdkMgr.getInst().getPropStr("VAID");
        String aaid = SdkMgr.getInst().getPropStr("AAID");
        String engineVer = SdkMgr.getInst().getPropStr("ENGINE_VERSION");
        String jfGameId = SdkMgr.getInst().getPropStr("JF_GAMEID");
        String baseVersion = SdkMgr.getBaseVersion();
        String ntesId = SdkMgr.getInst().getPropStr("ntes_id");
        String timezone = UniSdkUtils.getSystemTimeZone();
        String language = UniSdkUtils.getSystemLanguage();
        String wifiInfoList = SdkMgr.getInst().getPropStr("WIFI_INFO_LIST", "");
        String firstDeviceId = SdkMgr.getInst().getPropStr("UNISDK_FIRST_DEVICE_ID");

        reportParams.put("time", time);
        reportParams.put("device_model", model);
        reportParams.put("os_ver", osVer);
        reportParams.put("mac_addr", macAddr);
        reportParams.put("idfa", idfa);
        reportParams.put("app_channel", channel);
        reportParams.put("sdk_ver", sdkVer);
        reportParams.put("common_sdk_ver", baseVersion);
        reportParams.put("network", network);
        reportParams.put("unisdk_deviceid", supportOAID);
        // These identifiers are added only when non-empty, whereas the unconditional keys may
        // carry empty or null values.
        if (!TextUtils.isEmpty(oaid)) {
            reportParams.put("oaid", oaid);
        }
        if (!TextUtils.isEmpty(msaOaid)) {
            reportParams.put("msa_oaid", msaOaid);
        }
        if (!TextUtils.isEmpty(vaid)) {
            reportParams.put("vaid", vaid);
        }
        if (!TextUtils.isEmpty(aaid)) {
            reportParams.put("aaid", aaid);
        }
        reportParams.put("jf_gameid", jfGameId);
        reportParams.put("engine_ver", engineVer);
        if (!TextUtils.isEmpty(ntesId)) {
            reportParams.put("ntesid", ntesId);
        }
        reportParams.put("timezone", timezone);
        reportParams.put("sys_language", language);

        JSONArray wifiArray = null;
        try {
            // If the stored value is not a JSON array, parsing fails, the error is logged and the
            // field is left out.
            wifiArray = new JSONArray(wifiInfoList);
        } catch (JSONException e) {
            DebugLog.logException(e);
        }
        if (wifiArray != null && wifiArray.length() > 0) {
            // The raw string, not the parsed array, is stored, and only when it parses to a
            // non-empty array.
            reportParams.put("wifiArray", wifiInfoList);
        }
        reportParams.put("first_deviceid", firstDeviceId);
        return reportParams;
    }

}
