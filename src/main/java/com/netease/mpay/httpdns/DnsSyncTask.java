/*
 * Runnable that walks the shared host map of an HttpDns instance and records, per host, whether it
 * is cached or passes checkHost. It stops early once the instance stops running.
 */
package com.netease.mpay.httpdns;

import java.util.AbstractMap;

public final class DnsSyncTask implements Runnable {

    public final HttpDns dns;

    public DnsSyncTask(HttpDns dns) {
        this.dns = dns;
    }

    @Override
    public final void run() {
        if (!dns.running) {
            return;
        }
        if (null == dns.entry) {
            dns.entry = HttpDnsCache.load(dns.cacheContext);
        }

        for (String host : ((AbstractMap<String, Boolean>) dns.hostResults).keySet()) {
            if (!dns.running) {
                break;
            }
            Boolean result = dns.hostResults.get(host);
            // Hosts already marked true and keys starting with "http" are skipped; a cached host
            // is marked true without calling checkHost.
            if ((null == result || !result) && !host.startsWith("http")) {
                if (null == HttpDns.getInstance().getCached(host)) {
                    result = dns.checkHost(host);
                }
                else{
                    result = true;
                }
                dns.hostResults.put(host, result);
            }
        }
    }

}
