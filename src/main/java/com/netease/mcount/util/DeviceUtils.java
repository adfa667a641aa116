/*
 * Static helpers that read device, OS, locale, carrier, screen, network and package facts, mostly
 * logging and returning a fallback instead of throwing. Carrier code, app version code and last
 * update time are kept in static fields after the first lookup, so later calls skip the system
 * services. Root, font scale and VPN checks fall back to false, 0 or "-1" when the probe fails.
 */
package com.netease.mcount.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Utility methods to retrieve device information.
 */
public abstract class DeviceUtils {

    /**
     * Checks two fixed su paths in order and reports root only when a file exists and its listing
     * shows an executable or setuid bit; any exception gives false.
     */
    public static boolean isRooted() {
        try {
            File f = new File("/system/bin/su");
            if (f.exists()) {
                if (hasSuBinary("/system/bin/su")) {
                    return true;
                }
            }
            f = new File("/system/xbin/su");
            if (f.exists()) {
                if (hasSuBinary("/system/xbin/su")) {
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    // Checks the permission string from "ls -l" for an executable or setuid flag
    private static boolean hasSuBinary(String path) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + path);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = in.readLine();
            if (line != null && line.length() >= 4) {
                // In an ls -l line such as "-rwsr-xr-x", index 3 is the owner execute slot,
                // showing 's' for setuid and 'x' for plain execute; the length check guards charAt
                // on short output.
                char flag = line.charAt(3);
                if (flag == 's' || flag == 'x') {
                    return true;
                }
            }
        } catch (IOException e) {
            DebugLog.logException(e);
        } finally {
            if (process != null) {
                // Destroying the child process in finally frees it whether or not reading
                // succeeded.
                process.destroy();
            }
        }
        return false;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLocaleString() {
        Locale locale;
        // From API 24 the first entry of the user's locale list is used, since older versions only
        // offer Locale.getDefault; the result looks like "en-US", or "en-" when no country is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getLocaleTag() {
        // Unlike getLocaleString, this always uses the default Locale whatever the API level.
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getEmptyString(Context context) {
        return "";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    private static String carrierName;

    public static String getCarrierName(Context context) {
        if (carrierName != null) {
            return carrierName;
        }

        String nameString = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                // Stores the numeric operator code rather than a display name: the SIM operator
                // for CDMA phones, the network operator otherwise.
                String usCode = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ?
                        telephonyManager.getSimOperator() : telephonyManager.getNetworkOperator();
                nameString = usCode;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        // An empty result is cached as well, so a device without a carrier is not queried again.
        if (TextUtils.isEmpty(nameString)) {
            nameString = "";
            DebugLog.logDebug("No carrier found");
        }
        carrierName = nameString;
        return nameString;
    }

    public static float getFontScale() {
        try {
            Configuration config = new Configuration();
            // Reads the system-wide configuration by reflection on a hidden framework class; if
            // the class or a method is unavailable, the catch returns 0 rather than a real scale
            // such as 1.0.
            Class activityMgrNative = Class.forName("android.app.ActivityManagerNative");
            Object mgrNative = activityMgrNative.getMethod("getDefault").invoke(activityMgrNative);
            Object actMgr = mgrNative.getClass().getMethod("getConfiguration").invoke(mgrNative);
            config.updateFrom((Configuration) actMgr);
            return config.fontScale;
        } catch (Exception e) {
            DebugLog.logException(e);
            return 0;
        }
    }

    private static long appLastUpdateTime = 0;

    public static long getAppLastUpdateTime(Context context) {
        // Zero means not yet read; a failed lookup leaves it at 0, so the next call tries again.
        if (appLastUpdateTime > 0) {
            return appLastUpdateTime;
        }

        long result = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = appLastUpdateTime = info.lastUpdateTime;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return result;
    }

    public static String getChannelId(Context context) {
        DeviceInfoCache.NetworkInfo info = DeviceInfoCache.getNetworkInfo();
        if (info == null) {
            return "10001";
        }
        // Gives "10000" on Wi-Fi, the cached network subtype when otherwise connected (subtype 13
        // gives "13"), and "10001" when no info is cached or it is not connected.
        return CommonUtils.isWifiConnected(context)
                ? "10000"
                : (info.isConnected ? String.valueOf(info.subtype) : "10001");
    }

    private static String appVersionCode;

    public static String getAppVersionCode(Context context) {
        if (appVersionCode != null) {
            return appVersionCode;
        }
        String result = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = String.valueOf(info.versionCode);
        } catch (Exception e) {
            DebugLog.logDebug("No app version code found");
        }
        // Unlike appLastUpdateTime, a failed lookup caches "" here, so it is not retried.
        return appVersionCode = result;
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getResolution(Context context) {
        String result;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            result = dm.widthPixels + "x" + dm.heightPixels;
        } catch (Throwable e) {
            result = "";
            DebugLog.logDebug("Device resolution cannot be determined");
        }
        return result;
    }

    /**
     * Returns "1" when the active network uses VPN transport, "0" when it does not, and "-1" when
     * ACCESS_NETWORK_STATE is not granted or the query throws.
     */
    public static String getVpnStatus(Context context) {
        if (CommonUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connected;
            try {
                // getActiveNetwork exists from API 23; older versions ask for the VPN network type
                // directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    connected = (capabilities != null) && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                } else {
                    connected = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnectedOrConnecting();
                }
            } catch (Exception e) {
                DebugLog.logDebug("VPN status unknown");
                return "-1";
            }
            return connected ? "1" : "0";
        } else {
            return "-1";
        }
    }

}
