/*
 * Collects a DeviceInfo from Build constants, the package manager and the active network, leaving
 * the battery fields at their -1 defaults for the caller to fill.
 */
package com.netease.unisdk.gmbridge5.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

public class DeviceUtil {
    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.model = Build.MODEL;
        info.brand = Build.BRAND;
        info.osVersion = Build.VERSION.RELEASE;
        info.packageName = context.getPackageName();
        try {
            // versionName may itself be null; only a failed package lookup gives "".
            info.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            info.appVersion = "";
        }
        info.networkType = networkType(context);
        return info;
    }

    private static String networkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network or no capabilities all end up as "none".
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return "none";
        }
        // Wi-Fi wins when both Wi-Fi and cellular transports are present, and any other transport
        // alone, such as Ethernet, gives "other".
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other";
    }
}
