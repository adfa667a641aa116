/*
 * Thin wrapper: the network type comes from UniSdkUtils.deviceInfo with the getNetworkType query
 * and is passed on without caching or checks.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * The kind of network the device is on, as the deviceInfo module tells it for the whole app.
 */
public class NetConnectivity {
    /** The deviceInfo module's answer: "wifi", "2g" to "5g", "ethernet", or "none" offline. */
    public static String getNetworkType(Context ctx) {
        return UniSdkUtils.deviceInfo(ctx, "getNetworkType");
    }
}
