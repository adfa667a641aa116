package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import com.netease.ntunisdk.modules.api.ModulesManager;

public class NetWorkUtil {
    /**
     * The network type as the deviceInfo module answers it; "" without that module.
     */
    public static String getNetworkType() {
        return ModulesManager.getInst().extendFunc("ngWebViewGeneral", "deviceInfo", "{\"methodId\":\"ntGetNetworktype\"}");
    }
}
