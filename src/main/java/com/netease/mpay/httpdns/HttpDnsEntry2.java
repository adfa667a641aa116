/*
 * Holds a resolved IP list with a cursor and sync timing, and converts it to and from a JSON
 * string whose "ips" field joins addresses with "#". Only the list, timestamp and TTL are stored,
 * so currentIndex, isIpPrior and syncSuccess return to their defaults after a fromJson round trip.
 */
package com.netease.mpay.httpdns;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpDnsEntry2 {

    /**
     * Five minutes, 300000 ms, used until a sync sets another TTL.
     */
    private static final long DEFAULT_DNS_TTL_MILLIS = 5 * 60 * 1000;

    public final List<String> ipAddresses;
    public int currentIndex;
    public long syncTimestamp;
    public long syncTtlMillis;
    public boolean isIpPrior;
    public boolean syncSuccess;

    /**
     * Moves the cursor forward only while the entry is younger than its TTL and a next address
     * exists. With timestamp 1000, TTL 300000, now 200000, three IPs and index 1, it moves to 2
     * and returns true; the next call fails the bound and returns false.
     */
    public final boolean advanceIndex() {
        boolean advanced = System.currentTimeMillis() - syncTimestamp < syncTtlMillis;
        int next = currentIndex + 1;
        advanced = advanced && next >= 0 && next < ipAddresses.size();
        currentIndex += advanced ? 1 : 0;
        return advanced;
    }

    public final String toJson() {
        try {
            JSONObject obj = new JSONObject();

            String ipsJoined = "";
            final int size = ipAddresses.size();
            if (!ipAddresses.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append(ipAddresses.get(0));
                for (int i = 1; i < size; i++) {
                    sb.append("#").append(ipAddresses.get(i));
                }
                ipsJoined = sb.toString();
            }
            obj.put("ips", ipsJoined);
            obj.put("timestamp", syncTimestamp);
            obj.put("ttl", syncTtlMillis);
            return obj.toString();
        } catch (JSONException e) {
            HttpDnsLogger.logException(e);
        }
        return "";
    }

    public static HttpDnsEntry2 fromJson(String json) {
        HttpDnsEntry2 entry = null;
        try {
            JSONObject content = new JSONObject(json);
            List<String> ips;
            String ipCombined = content.getString("ips");
            // A blank "ips" value becomes an empty list rather than a list holding one empty
            // string; either list comes from Arrays.asList and so cannot grow or shrink. Missing
            // keys or malformed JSON are logged and give null.
            if (ipCombined != null && !ipCombined.trim().isEmpty()) {
                ips = Arrays.asList(ipCombined.split("#"));
            } else {
                ips = Arrays.asList();
            }
            entry = new HttpDnsEntry2(ips);
            entry.syncTimestamp = content.getLong("timestamp");
            entry.syncTtlMillis = content.getLong("ttl");
            return entry;
        } catch (JSONException e) {
            HttpDnsLogger.logException(e);
        }
        return null;
    }

    public HttpDnsEntry2(List<String> ips) {
        ipAddresses = ips;
        isIpPrior = false;
        syncSuccess = false;
        syncTimestamp = 0;
        syncTtlMillis = DEFAULT_DNS_TTL_MILLIS;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("HttpDnsEntry{");
        sb.append("ipAddresses=").append(ipAddresses);
        sb.append(", currentIndex=").append(currentIndex);
        sb.append(", syncTimestamp=").append(syncTimestamp);
        sb.append(", syncTtlMillis=").append(syncTtlMillis);
        sb.append(", isIpPrior=").append(isIpPrior);
        sb.append(", syncSuccess=").append(syncSuccess);
        sb.append('}');
        return sb.toString();
    }

}
