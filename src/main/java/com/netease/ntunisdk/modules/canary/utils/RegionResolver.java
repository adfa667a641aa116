/*
 * Picks the canary service host. A non-empty host from the override file wins; otherwise the
 * default locale's country chooses between the domestic and overseas hosts.
 */
package com.netease.ntunisdk.modules.canary.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 灰度服务域名解析：覆盖配置中的 host 优先，否则按设备地区选择国内或海外域名。
 */
public final class RegionResolver {

    private static final String HOST_DOMESTIC = "sdk-canary.example";
    private static final String HOST_OVERSEAS = "sdk-canary-overseas.example";

    private RegionResolver() {}

    public static String resolve(Context context) {
        // Reads the override file again on every call.
        String host = CanaryOverrideResolver.resolve(context).host;
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        // Example: a country of "CN" in any letter case gives the domestic host; "US" or an empty
        // country gives the overseas one.
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry()) ? HOST_DOMESTIC : HOST_OVERSEAS;
    }
}
