/*
 * A static facade over the HttpDns singleton for per-host HTTP DNS. initHttpDns initializes
 * HttpDns and, when the host has no synced cached entry, updates the anycast IP on one background
 * thread. switchDnsMode moves a host one step through its DNS modes on each call. The query
 * methods read the host's cached entry.
 */
package com.netease.ntunisdk.core.httpdns;

import android.content.Context;

import com.netease.ntunisdk.core.httpdns.dns.HttpDns;
import com.netease.ntunisdk.core.httpdns.widget.Logging;
import com.netease.ntunisdk.core.network.ResolveDnsResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDnsAgent {

    /**
     * One thread, so anycast updates run one at a time in submission order.
     */
    public final static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void initHttpDns(final Context context, String host) {
        Logging.detail("initHttpDns: " + host);
        HttpDns.getInstance().init(context);

        // fetch the anycast ip.
        HttpDnsEntry entry = HttpDns.getInstance().getCachedEntry(host);
        if (entry == null || !entry.syncSuccess) {
            executor.submit(new AnycastIpUpdater(context));
        }
    }

    public static boolean switchDnsMode(Context context, String host) {
        Logging.detail("switchDnsMode: " + host);
        HttpDnsEntry entry = HttpDns.getInstance().getCachedEntry(host);
        boolean result = false;
        // The steps are: in IP mode with another IP left, move to the next IP; in IP mode with
        // none left, remove the entry and fall back to local DNS; in local mode with cached IPs,
        // switch to IP mode; with no usable entry, call fetch with true.
        if (entry != null && entry.isIpPrior) {
            if (entry.nextIpValid()) {
                Logging.detail("switchDnsMode: -> use next ip");
                result = HttpDns.getInstance().switchNextIp(context, host);
            } else {
                Logging.detail("switchDnsMode: -> ip to local");
                result = HttpDns.getInstance().remove(context, host);
            }
        } else if (entry != null && !entry.isIpsEmpty()) {
            Logging.detail("switchDnsMode: -> local to ip");
            result = HttpDns.getInstance().setIpPrior(context, host);
        } else {
            Logging.detail("switchDnsMode: -> fetch & use ip");
            result = HttpDns.getInstance().fetch(context, host, true);
        }
        return result;
    }

    public static ResolveDnsResult resolveDnsResult(String host) {
        return HttpDns.getInstance().resolve(host);
    }

    public static boolean isUsingHttpDns(String host) {
        HttpDnsEntry entry = HttpDns.getInstance().getCachedEntry(host);
        return entry != null && entry.isIpPrior;
    }

    public static String getUsingReqIp(String host) {
        HttpDnsEntry entry = HttpDns.getInstance().getCachedEntry(host);
        if (entry != null && entry.isIpPrior) {
            return entry.getCurrentIp();
        }
        // An empty string means the host is not currently using HTTP DNS.
        return "";
    }

    public static void setJfGameId(final String jFGameId) {
        HttpDns.getInstance().setJfGameId(jFGameId);
    }

    public static String getVersion() {
        return HttpDns.getInstance().getVersion();
    }
}
