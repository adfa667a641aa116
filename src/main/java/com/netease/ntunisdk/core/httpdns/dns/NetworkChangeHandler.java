/*
 * Listens for connectivity events and clears HttpDns's in-memory DNS map whenever the reported
 * network type differs from the last one, so IPs cached on one network are not reused on another.
 */
package com.netease.ntunisdk.core.httpdns.dns;

import com.netease.ntunisdk.core.httpdns.widget.Logging;
import com.netease.ntunisdk.core.security.DeviceInfoCache;

public final class NetworkChangeHandler implements DeviceInfoCache.NetworkManager.NetworkChangeListener {
    public final HttpDns dns;
    public int networkType;

    public NetworkChangeHandler(HttpDns dns) {
        this.dns = dns;
        // -1 means no type has been seen yet, so the first real type counts as a change.
        this.networkType = -1;
    }

    @Override
    public final void onConnected(int networkType) {
        Logging.detail("onConnected: " + networkType);

        /* 网络类型变化时清空 DNS 缓存 */
        if(this.networkType != networkType) {
            Logging.detail("networkType before: " + this.networkType + ", after: " + networkType);
            HttpDnsMap dnsMap = dns.dnsMap;
            if(dnsMap != null) {
                dnsMap.invalidateDnsMap();
            }
        }

        this.networkType = networkType;
    }

    @Override
    public final void onDisconnected() {
        Logging.detail("onDisconnected");
    }


}
