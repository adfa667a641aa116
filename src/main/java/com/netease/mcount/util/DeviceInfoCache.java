/*
 * Device identity and network facts, taken from an external device-info module when it answers
 * and, for the UDID, from local identifiers otherwise. Every module query goes through
 * callDeviceInfo, which sends a JSON request naming a methodId and returns the reply text, or an
 * empty string if the call throws. The availability flag, fixed at class load, decides which path
 * each public method takes. The locally built UDID is kept in a static field after its first
 * computation.
 */
package com.netease.mcount.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONObject;

/**
 * Lint's missing-permission warning is silenced for the whole class; the serial read in getSerial
 * is guarded by its own runtime permission check.
 */
@SuppressLint("MissingPermission")
public abstract class DeviceInfoCache {
    /**
     * Immutable snapshot of the module's network reply; each field comes from the JSON key of
     * similar name, for example type from "getType".
     */
    public static class NetworkInfo {
        public final int type;
        public final boolean isConnected;
        public final String detailedState;
        public final int subtype;
        public final String subtypeName;

        private NetworkInfo(int type, boolean isConnected, String detailedState, int subtype, String subtypeName) {
            this.type = type;
            this.isConnected = isConnected;
            this.detailedState = detailedState;
            this.subtype = subtype;
            this.subtypeName = subtypeName;
        }

        /**
         * Returns null on null input, JSON without "getType", or any missing or mistyped field.
         */
        static NetworkInfo parse(String text) {
            NetworkInfo result = null;
            if (text != null) {
                try {
                    JSONObject json = new JSONObject(text);
                    if (json.has("getType")) {
                        result = new DeviceInfoCache.NetworkInfo(json.getInt("getType"),
                                json.getBoolean("isConnected"), json.getString("getDetailedState"),
                                json.getInt("getSubtype"), json.getString("getSubtypeName"));
                    }
                } catch (Exception e) {
                    // Parse errors are logged and swallowed, so callers only ever see a result or
                    // null.
                    DebugLog.logException(e);
                }
            }
            return result;
        }
    }

    /**
     * Evaluated once at class load; it needs the modules class present and a non-empty UDID from
     * it.
     */
    private static final boolean available = checkAvailable();

    public static NetworkInfo getNetworkInfo() {
        if (available) {
            String text = callDeviceInfo("getNetworkInfoJson");
            // "{}" and "unknow" are treated as no data and give null.
            if (!"{}".equals(text) && !"unknow".equals(text)) {
                return NetworkInfo.parse(text);
            }
        }
        return null;
    }

    public static String getNetworkType() {
        // Returns the module's raw reply, which is an empty string when the call failed; null only
        // when the module is unavailable.
        return available ? callDeviceInfo("getNetworkType") : null;
    }

    /**
     * Any exception thrown while building or sending the request is logged and becomes the empty
     * string that callers test for.
     */
    private static String callDeviceInfo(String methodId) {
        String result = "";
        try {
            JSONObject params = new JSONObject();
            params.put("methodId", methodId);
            result = ModulesManager.getInst().extendFunc(
                    "mpay",
                    "deviceInfo",
                    params.toString()
            );
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return result;
    }

    private static boolean checkAvailable() {
        // Checking class presence first keeps the module from being called when its class is
        // absent; an empty UDID reply, which also covers a failed call, counts as unavailable.
        return isModulesAvailable() && !"".equals(callDeviceInfo("getUDID"));
    }

    /**
     * Written only by the local path of getUdid and returned as is on later calls.
     */
    private static String udidCache;

    /**
     * When the module is available its UDID is returned on each call and nothing is cached;
     * otherwise a local ID is hashed once and cached.
     */
    public static String getUdid(Context context) {
        if (available) {
            return callDeviceInfo("getUDID");
        }
        if (udidCache != null) {
            return udidCache;
        }
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Android IDs that are empty, shorter than 15 chars or equal to this fixed value are
        // rejected, and the serial number is tried next.
        String deviceId = (androidId == null || androidId.equals("") || androidId.equals("9774d56d682e549c") || androidId.length() < 15) ?
                null : ("ANDROID_ID_4_LOGIN:" + androidId);
        // Example: a 16-character ANDROID_ID passes and becomes "ANDROID_ID_4_LOGIN:" plus the ID;
        // a 10-character one is rejected, so the serial is tried.
        if (deviceId == null) {
            String serialNumber = getSerialNumber(context);
            deviceId = serialNumber == null ? null : ("BUILD_SERIAL_4_LOGIN:" + serialNumber);
        }
        // With neither source a fixed text is hashed, so all such devices get the same UDID.
        deviceId = (deviceId == null) ? "NULL_ID_4_LOGIN: (null)" : deviceId;
        // The md5 of the labelled ID is stored as hex, so the raw ID is not kept.
        udidCache = CommonUtils.toHex(CommonUtils.md5(deviceId.getBytes()));
        DebugLog.logDebug("DeviceInfoCache getAndCacheUDID: " + udidCache);
        return udidCache;
    }

    private static String getSerial(Context context) {
        try {
            // Build.getSerial is called only when READ_PHONE_STATE is granted; a SecurityException
            // or any other failure gives null.
            return hasPermission(context, "android.permission.READ_PHONE_STATE") ? Build.getSerial() : null;
        } catch (Exception ignored) {
        }
        return null;
    }

    private static int getTargetSdkVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            // Returning 0 on failure sends hasPermission down the PermissionChecker branch.
            return 0;
        }
    }

    private static boolean hasPermission(Context context, String permission) {
        boolean result = false;
        try {
            int targetSdkVersion = getTargetSdkVersion(context);
            // Apps targeting API 23 or higher use the runtime permission check; older targets use
            // PermissionChecker. Any exception counts as not granted.
            int permissionState = targetSdkVersion >= 23 ? ContextCompat.checkSelfPermission(context, permission) : PermissionChecker.checkSelfPermission(context, permission);
            result = permissionState == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {

        }
        return result;
    }

    private static String getSerialNumber(Context context) {
        String serial;
        // From API 28 the serial needs READ_PHONE_STATE; before that the static field is read.
        if (Build.VERSION.SDK_INT >= 28) {
            serial = getSerial(context);
        } else {
            serial = Build.SERIAL;
        }

        if (serial == null) {
            return null;
        }

        // Serials shorter than 10 chars or made only of zeros are rejected.
        if (serial.length() < 10) {
            return null;
        }

        // Example: "0000000000" becomes empty once its zeros are removed and is rejected, while
        // "00001A0000" is kept.
        if (serial.replace("0", "").equals("")) {
            return null;
        }

        return serial;
    }

    /**
     * Looks the class up by name, so this works when the modules class is absent.
     */
    public static boolean isModulesAvailable() {
        return CommonUtils.isClassPresent("com.netease.ntunisdk.modules.api.ModulesManager");
    }

}
