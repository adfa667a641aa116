/*
 * Resolves registered hosts through HTTP-DNS servers on demand and caches each answer for its ttl.
 * init stores the application context and game id and starts a DnsSyncTask thread, registerUrl
 * adds hosts, and setCustomHttpDns replaces and saves the server list. checkHost queries the
 * servers and fills answers and answerTimes. getCached reads those maps, and resolve turns a
 * cached address into a rewritten URL. switchHttpDnsMode sets a one-way flag the first time a
 * registered host resolves.
 */
package com.netease.mpay.httpdns;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.netease.mpay.oversea.HttpResponse;
import com.netease.ntunisdk.core.network.ResolveDnsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account SDK's HTTP-DNS: the hosts of the registered URLs are resolved through the HTTP-DNS
 * servers that the game sets (setCustomHttpDns, kept by HttpDnsCache). When a request to a
 * registered host fails, switchHttpDnsMode turns resolving on and the request is retried on the
 * resolved address. Without servers nothing is resolved and requests go to the host as it is.
 */
public final class HttpDns {
    private static final HttpDns INSTANCE = new HttpDns();

    public volatile boolean running;
    public volatile HttpDnsEntry2 entry;
    /**
     * Registered hosts, each first mapped to false; switchHttpDnsMode only acts on hosts present
     * here, and putIfAbsent keeps any value already set.
     */
    public final ConcurrentHashMap<String, Boolean> hostResults = new ConcurrentHashMap<>();
    public volatile Context cacheContext;

    /**
     * Answers and their store times live in two maps, and getCached needs an entry in both to
     * return an address.
     */
    private final ConcurrentHashMap<String, DnsResponse> answers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> answerTimes = new ConcurrentHashMap<>();
    /**
     * Once true it stays true, since it is private and only switchHttpDnsMode writes it.
     */
    private volatile boolean httpDnsMode;
    private String gameId = "";

    private HttpDns() {
    }

    public static HttpDns getInstance() {
        return INSTANCE;
    }

    /** Keeps the context and game id and checks the registered hosts in the background. */
    public synchronized void init(Context context, String jfGameId, int type, boolean debug) {
        HttpDnsLogger.setDebugMode(debug);
        cacheContext = context.getApplicationContext();
        gameId = jfGameId == null ? "" : jfGameId;
        running = true;
        new Thread(new DnsSyncTask(this), "mpay-httpdns").start();
    }

    public void registerUrl(String url) {
        String host = Uri.parse(url).getHost();
        if (!TextUtils.isEmpty(host)) {
            hostResults.putIfAbsent(host, false);
        }
    }

    /** Sets up to three HTTP-DNS servers (host or host:port); empty ones are left out. */
    public void setCustomHttpDns(String first, String second, String third, int type) {
        List<String> servers = new ArrayList<>();
        for (String s : Arrays.asList(first, second, third)) {
            if (!TextUtils.isEmpty(s)) {
                servers.add(s);
            }
        }
        HttpDnsEntry2 servers2 = new HttpDnsEntry2(servers);
        servers2.syncTimestamp = System.currentTimeMillis();
        entry = servers2;
        // Before init cacheContext is null, so the list is kept in memory but not saved.
        HttpDnsCache.save(cacheContext, servers2);
    }

    public boolean isHttpDnsMode() {
        return httpDnsMode;
    }

    /**
     * After a failed request: true when resolving was off, the URL's host is registered and it
     * resolves, so the caller retries; false otherwise.
     */
    public boolean switchHttpDnsMode(String url) {
        String host = Uri.parse(url).getHost();
        // Only the first qualifying failure can return true, because the mode is never switched
        // off.
        if (httpDnsMode || host == null || !hostResults.containsKey(host)) {
            return false;
        }
        // A cached answer within its ttl is enough; otherwise the servers are queried on the
        // calling thread.
        if (getCached(host) == null && !checkHost(host)) {
            return false;
        }
        httpDnsMode = true;
        return true;
    }

    /** The URL with its host replaced by the resolved address, or null if it does not resolve. */
    public ResolveDnsResult resolve(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        // A missing or expired answer triggers a synchronous query, after which the cache is read
        // again.
        String ip = getCached(host);
        if (ip == null && checkHost(host)) {
            ip = getCached(host);
        }
        if (ip == null) {
            return null;
        }
        // Uri.getPort gives -1 when the URL has no port, so the address then stands alone; with
        // port 8443 the authority becomes the address followed by :8443. Scheme, path and query
        // are kept.
        String authority = uri.getPort() > 0 ? ip + ":" + uri.getPort() : ip;
        return new ResolveDnsResult("https".equals(uri.getScheme()), uri.buildUpon().encodedAuthority(authority).build().toString(), host, ip);
    }

    /** The host's address while its answer is within its ttl, else null. */
    public String getCached(String host) {
        DnsResponse answer = answers.get(host);
        Long time = answerTimes.get(host);
        // ttl is in seconds: with ttl 60, an answer stored at time t is served until t plus 60000
        // ms and then null. Only the first address is returned.
        if (answer == null || time == null || answer.addresses.isEmpty()
                || System.currentTimeMillis() - time > answer.ttl * 1000L) {
            return null;
        }
        return answer.addresses.get(0);
    }

    /** Asks the HTTP-DNS servers, from the current one on, for the host; true when it resolved. */
    public boolean checkHost(String host) {
        HttpDnsEntry2 servers = entry;
        // With no server list in memory, the list saved in preferences is loaded and kept in
        // entry.
        if (servers == null && cacheContext != null) {
            servers = entry = HttpDnsCache.load(cacheContext);
        }
        if (servers == null || servers.ipAddresses.isEmpty()) {
            return false;
        }
        // Starts at currentIndex and moves on only when a request throws; the loop ends when
        // advanceIndex returns false.
        do {
            String server = servers.ipAddresses.get(servers.currentIndex);
            HashMap<String, String> params = new HashMap<>();
            params.put("domain", host);
            params.put("gid", gameId);
            try {
                // A server given without a scheme is reached over plain http, and the query
                // carries the host and the game id.
                HttpResponse response = HttpDnsRequest.fetch((server.startsWith("http") ? server : "http://" + server) + "/v2/",
                        new HashMap<String, String>(), params, null);
                DnsResponse answer = new DnsResponse(new String(response.body, "UTF-8"));
                // A response that arrives but is not 200 or has no addresses ends the search at
                // once with false, and the remaining servers are not tried.
                if (response.code == 200 && !answer.addresses.isEmpty()) {
                    answers.put(host, answer);
                    answerTimes.put(host, System.currentTimeMillis());
                    servers.syncSuccess = true;
                    return true;
                }
                return false;
            } catch (Exception e) {
                HttpDnsLogger.logException(e);
            }
        } while (servers.advanceIndex());
        return false;
    }
}
