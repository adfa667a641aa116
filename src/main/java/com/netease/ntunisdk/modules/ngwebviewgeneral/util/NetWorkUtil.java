/*
 * Forwards to NgWebView.getNetworkType and returns its value unchanged.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import com.netease.ntunisdk.modules.ngwebviewgeneral.NgWebView;

public class NetWorkUtil {
    /** The network type as the deviceInfo module answers it. */
    public static String getNetworkType() {
        return NgWebView.getNetworkType();
    }
}
