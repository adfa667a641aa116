/*
 * Static helpers shared by the channels: tagged logging with debug output gated by isDebug, app
 * package and version lookups, device ids and hardware facts, emulator and root checks, and a
 * scrub of IPv4 strings from JSON. Ids that must stay the same across the app come from the
 * deviceInfo module through ModulesManager. The others are read from Android services on each call
 * and come back as "" (or null for memory) when a lookup fails.
 */
package com.netease.ntunisdk.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.netease.ntunisdk.modules.api.ModulesManager;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logging and device helpers of the channel framework.
 */
public class UniSdkUtils {
    /** Debug logging; set from the DEBUG_MODE / DEBUG_LOG props and by the network library. */
    public static boolean isDebug = false;

    private static final Pattern IPV4 = Pattern.compile("^(\\d{1,3}\\.){3}\\d{1,3}$");

    /**
     * Only debug output depends on isDebug; i, w and e always log. String.valueOf turns a null
     * message into "null", so Log always gets a non-null string.
     */
    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    // ---- app ----

    private static PackageInfo packageInfo(Context ctx) {
        // Flags 0 asks for the basic package info only; a failure is logged and gives null, which
        // the getters below turn into "" or 0.
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            w("UniSDK Utils", "getPackageInfo: " + e.getMessage());
            return null;
        }
    }

    public static String getAppPackageName(Context ctx) {
        return ctx == null ? "" : ctx.getPackageName();
    }

    public static String getAppVersionName(Context ctx) {
        PackageInfo info = ctx == null ? null : packageInfo(ctx);
        // "" when the context is null, the lookup fails or the package has no version name.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context ctx) {
        PackageInfo info = ctx == null ? null : packageInfo(ctx);
        return info == null ? 0 : info.versionCode;
    }

    // ---- device ids ----

    /**
     * The deviceInfo module's answer to methodId, "" without a context. The module keeps the
     * ids, so every part of the app reads the same ones; ctx hosts the modules until an activity
     * does.
     */
    public static String deviceInfo(Context ctx, String methodId) {
        if (ctx == null) {
            return "";
        }
        ModulesManager.getInst().init(ctx);
        // The request is a one-key JSON object naming the method; the callers here pass fixed
        // names such as getUDID.
        return ModulesManager.getInst().extendFunc("UniSDK Utils", "deviceInfo", "{\"methodId\":\"" + methodId + "\"}");
    }

    /** The device's UDID, made once from ANDROID_ID (or at random without one) and kept. */
    public static String getDeviceUDID(Context ctx) {
        return deviceInfo(ctx, "getUDID");
    }

    /** The framework's own device id, made once per install. */
    public static String getUnisdkDeviceId(Context ctx) {
        return deviceInfo(ctx, "getUnisdkDeviceId");
    }

    /** OAID comes from a vendor's MSA service; no such service is in this app. */
    public static String getOAID(Context ctx) {
        return "";
    }

    /** The id of this run of the app: udid_millis_random9, made once per process. */
    public static String getTransid(Context ctx) {
        return deviceInfo(ctx, "getTransId");
    }

    public static String getMobileIMEI(Context ctx) {
        try {
            // Any exception from the service is logged and gives "", as does a null id; one
            // example is a SecurityException when the phone-state permission is missing.
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            w("UniSDK Utils", "getMobileIMEI: " + e.getMessage());
            return "";
        }
    }

    public static String getMobileIMSI(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            w("UniSDK Utils", "getMobileIMSI: " + e.getMessage());
            return "";
        }
    }

    public static String getMacAddress(Context ctx) {
        try {
            // The Wi-Fi service comes from the application context, which outlives any activity
            // passed in.
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            w("UniSDK Utils", "getMacAddress: " + e.getMessage());
            return "";
        }
    }

    public static String getMobileModel() {
        return Build.MODEL;
    }

    public static String getMobileVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Total and available memory in bytes, as strings.
     */
    public static String[] getRamMemory(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Index 0 is total memory and index 1 what is available now.
            return new String[]{String.valueOf(mi.totalMem), String.valueOf(mi.availMem)};
        } catch (Exception e) {
            w("UniSDK Utils", "getRamMemory: " + e.getMessage());
            // Null rather than an empty array, so callers must check before indexing.
            return null;
        }
    }

    // ---- environment checks ----

    public static boolean isEmulator(Context ctx) {
        // True on the first matching hint. The build fields are compared case-sensitively here,
        // while isMuMu and isDsEmulator lowercase theirs.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk") || isMuMu() || isDsEmulator();
    }

    /** MuMu names itself in the build's product, device or model. */
    public static boolean isMuMu() {
        // Lowercased with Locale.ROOT so the device's locale cannot change the letters being
        // compared.
        return Build.PRODUCT.toLowerCase(Locale.ROOT).contains("mumu")
                || Build.DEVICE.toLowerCase(Locale.ROOT).contains("mumu")
                || Build.MODEL.toLowerCase(Locale.ROOT).contains("mumu");
    }

    /** A dual-system emulator (e.g. on desktop hosts) names itself in the manufacturer. */
    public static boolean isDsEmulator() {
        String m = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        return m.contains("bluestacks") || m.contains("nox") || m.contains("ldplayer");
    }

    public static boolean isDeviceRooted() {
        // "test-keys" in the build tags means the system was signed with test keys, and that alone
        // returns true before any file is checked.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String p : paths) {
            // The first su binary or Superuser package found returns true; a path the app cannot
            // see counts as absent.
            if (new File(p).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every string value that is an IPv4 address, at any depth.
     */
    public static void traverseJSONObject2removeIP(JSONObject json) {
        // A null object is ignored; nested objects are handled by this same method calling itself.
        if (json == null) {
            return;
        }
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = json.opt(key);
            if (v instanceof JSONObject) {
                traverseJSONObject2removeIP((JSONObject) v);
            } else if (v instanceof JSONArray) {
                JSONArray arr = (JSONArray) v;
                for (int i = 0; i < arr.length(); i++) {
                    if (arr.opt(i) instanceof JSONObject) {
                        traverseJSONObject2removeIP(arr.optJSONObject(i));
                    }
                }
            } else if (v instanceof String && IPV4.matcher((String) v).matches()) {
                // Removed through the iterator rather than json.remove, so the walk over the keys
                // is not disturbed by the removal.
                it.remove();
            }
        }
    }
}
