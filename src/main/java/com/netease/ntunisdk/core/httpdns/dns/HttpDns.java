/*
 * Process-wide HTTP DNS client. init loads the cached anycast server IP and the persisted domain
 * map, and registers a network listener that clears the map when the network type changes. fetch
 * asks the anycast server for a domain's IPs and stores them with their TTL, then persists the
 * map. getCachedEntry and resolve serve lookups from that map, and remove, setIpPrior and
 * switchNextIp change an entry's IP-priority state. init must run before lookups, because
 * getCachedEntry returns null while initialized is false.
 */
package com.netease.ntunisdk.core.httpdns.dns;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.core.httpdns.Consts;
import com.netease.ntunisdk.core.httpdns.HttpDnsEntry;
import com.netease.ntunisdk.core.httpdns.widget.Logging;
import com.netease.ntunisdk.core.httpdns.widget.NetUtils;
import com.netease.ntunisdk.core.network.ResolveDnsResult;
import android.util.Base64;
import com.netease.ntunisdk.core.security.DeviceInfoCache;

import java.util.ArrayList;

public class HttpDns {

    public static HttpDns getInstance() {
        return HttpDnsHolder.INSTANCE;
    }

    /**
     * Set once by init; until it is true, lookups return null and remove and setIpPrior return
     * false.
     */
    public volatile boolean initialized = false;
    /**
     * Becomes true only after a successful anycast fetch, so later fetch calls reuse anycastIp; a
     * failed fetch leaves it false, and the next fetch retries.
     */
    public volatile boolean anycastUpdated = false;
    public String anycastIp = null;
    public String jfGameId;

    public final NetworkChangeHandler networkListener;
    public HttpDnsMap dnsMap = null;
    public volatile boolean loaded = false;

    public HttpDns() {
        networkListener = new NetworkChangeHandler(this);
    }

    public void init(Context context) {
        Logging.detail("======>>> init HttpDns, " + getVersion());
        // Repeat calls return here, so the listener is registered only once and the map is loaded
        // only once.
        if(initialized) {
            return;
        }
        initialized = true;

        DeviceInfoCache.init(context);
        int netType = DeviceInfoCache.getNetworkTypeInt();
        // Records the current network type before the map is loaded; dnsMap may still be null
        // here, in which case nothing is cleared, but any later change of type clears it.
        if(netType != -1) {
            networkListener.onConnected(netType);
        }

        /* 注册网络连接监听 */
        DeviceInfoCache.NetworkManager.getInstance().registerListener(networkListener);

        /* 读取缓存的 anycast ip */
        String cachedIp;
        if(context == null) {
            cachedIp = null;
        } else {
            String cached = context.getSharedPreferences(AnycastCache.PREFS_NAME, Context.MODE_PRIVATE).getString(AnycastCache.PREFS_KEY, "");
            if(!TextUtils.isEmpty(cached)) {
                cachedIp = new String(Base64.decode(cached, 0));
            } else {
                cachedIp = null;
            }
        }
        this.anycastIp = cachedIp;
        // A missing cache or a null context falls back to Consts.DEFAULT_ANYCAST_IP.
        if(TextUtils.isEmpty(this.anycastIp)) {
            this.anycastIp = Consts.DEFAULT_ANYCAST_IP;
        }
        Logging.detail("======>>> initial anycast ip : " + this.anycastIp);

        // dnsMap already exists if fetch ran before init, and it is then kept rather than replaced
        // by the stored copy.
        if(!loaded && dnsMap == null) {
            dnsMap = HttpDnsMap.load(context);
            loaded = true;
        }
    }

    /**
     * Returns true only when the server returned at least one address; the domain then maps to a
     * new entry carrying the TTL and the given ipPrior, replacing any earlier entry. A URL with no
     * host returns false without any network call.
     */
    public boolean fetch(Context context, String url, boolean ipPrior) {

        String domain = NetUtils.getHost(url);

        if(TextUtils.isEmpty(domain)) {
            return false;
        }

        // Only until the first successful call does this reach the entry-URL server; after that,
        // anycastIp is used as it is.
        updateAnycastIp(context);

        HttpDnsResponse httpDnsResponse = new HttpDnsHandler().fetchHostAddress(this.anycastIp, domain, this.jfGameId);
        ArrayList<String> ips = null;
        boolean success = false;
        if(httpDnsResponse != null) {
            ips = httpDnsResponse.addrs;
            success = ips != null && !ips.isEmpty();
        }

        if(success) {
            if(dnsMap == null) {
                dnsMap = new HttpDnsMap();
            }
            dnsMap.records.put(domain, new HttpDnsEntry(ips).setSyncState(true, httpDnsResponse.ttl).setIpPrior(ipPrior));
            /* 持久化 */
            dnsMap.dump(context);
            Logging.detail("======>>> new ip : " + ips + ", domain : " + domain);
        }

        return success;
    }

    public void updateAnycastIp(Context context) {
        if(anycastUpdated) {
            return;
        }
        String anycast = new HttpDnsServer().fetchAnycastIp(Consts.HTTP_DNS_ENTRY_URL);
        if(!TextUtils.isEmpty(anycast)) {
            this.anycastIp = anycast;
            AnycastCache.saveAnycastIp(context, anycast);
            anycastUpdated = true;
            Logging.detail("======>>> updated anycast ip : " + anycast);
        }
    }

    /**
     * Returns the entry for the URL's host only after init, and only if the entry passes
     * isEntryValid; entries that fail this stay in the map but come back as null.
     */
    public HttpDnsEntry getCachedEntry(String url) {
        String domain = NetUtils.getHost(url);

        HttpDnsEntry entry = null;
        if(!TextUtils.isEmpty(domain) && initialized) {
            if (dnsMap != null && dnsMap.records != null) {
                entry = dnsMap.records.get(domain);
            }
        }

        return entry != null && entry.isEntryValid() ? entry : null;
    }

    public String getVersion() {
        return "1.6.1";
    }

    public void setJfGameId(String jfGameId) {
        Logging.detail("setJfGameId: " + jfGameId);
        this.jfGameId = jfGameId;
    }

    public ResolveDnsResult resolve(final String url) {
        try {
            // isHttps is true when the trimmed, lower-cased URL starts with "https".
            boolean isHttps = !TextUtils.isEmpty(url) && NetUtils.toLowerCase(url.trim()).startsWith("https");
            String host = NetUtils.getHost(url);
            HttpDnsEntry entry = getCachedEntry(url);
            if (entry != null && entry.isIpPrior && entry.currentIpValid()) {
                return new ResolveDnsResult(isHttps, url.replaceFirst(host, entry.getCurrentIp()), host, entry.getCurrentIp());
            }
        } catch (NullPointerException e) {
            Logging.logStacktrace(e);
        }
        return null;
    }

    /**
     * Returns true whenever a cached entry exists for the URL's host, and false when nothing is
     * cached or init has not run.
     */
    public boolean remove(Context context, String url) {
        if(context == null || !initialized || dnsMap == null || dnsMap.records == null) {
            return false;
        }
        HttpDnsEntry entry = getCachedEntry(url);
        if(entry != null) {
            // A still-valid entry is kept but loses IP priority, so resolve stops rewriting its
            // URL; otherwise the host is dropped and the map persisted.
            if(entry.isEntryValid()) {
                entry.setIpPrior(false);
                Logging.detail("======>>> remain ip : " + entry);
            } else {
                dnsMap.records.remove(NetUtils.getHost(url));
                dnsMap.dump(context);
                Logging.detail("======>>> delete ip : " + entry);
            }
            return true;
        }
        return false;
    }

    /**
     * Turns IP priority back on for a cached entry that has IPs; returns false if the entry is
     * absent, empty, or already prior.
     */
    public boolean setIpPrior(Context context, String url) {
        if(context == null || !initialized || dnsMap == null || dnsMap.records == null) {
            return false;
        }
        HttpDnsEntry entry = getCachedEntry(url);
        if(entry != null &&
                !entry.isIpPrior &&
                !entry.isIpsEmpty()) {
            entry.isIpPrior = true;
            return true;
        }
        return false;
    }

    public boolean switchNextIp(Context context, String url) {
        if(context == null) {
            return false;
        }
        HttpDnsEntry entry = getCachedEntry(url);
        // Moves an IP-prior entry to its next IP only when nextIpValid holds; the result comes
        // from the entry's own switchNextIp.
        if(entry != null && entry.isIpPrior && entry.nextIpValid()) {
            return entry.switchNextIp();
        }
        return false;
    }
}
