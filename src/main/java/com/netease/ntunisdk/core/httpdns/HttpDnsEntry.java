/*
 * Holds one domain's resolved addresses, a cursor on the address in use, and how long they stay
 * valid. setSyncState stamps the sync time and the TTL. The validity checks compare the wall clock
 * with syncTimestamp plus ttlMillis, and switchNextIp moves the cursor forward only while the
 * entry is valid. dumpEntry and loadEntry turn an entry into one JSON line and back for caching.
 */
package com.netease.ntunisdk.core.httpdns;

import com.netease.ntunisdk.core.httpdns.widget.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The addresses resolved for one domain, the one in use, and how long they stay valid.
 */
public class HttpDnsEntry {
    private static final long DEFAULT_TTL_MILLIS = 5 * 60 * 1000;

    public final List<String> ips;
    public int currentIndex = 0;
    public long syncTimestamp = 0;
    public long ttlMillis = DEFAULT_TTL_MILLIS;
    public boolean syncSuccess = false;
    public boolean isIpPrior = false;

    public HttpDnsEntry(List<String> ips) {
        // A null list becomes an empty one, so later size checks never throw; a list that is
        // passed in is used as is, not copied.
        this.ips = ips == null ? new ArrayList<String>() : ips;
    }

    /**
     * Records a sync made now; a ttl in seconds of 0 or less keeps five minutes.
     */
    public HttpDnsEntry setSyncState(boolean success, int ttlSeconds) {
        syncSuccess = success;
        syncTimestamp = System.currentTimeMillis();
        // E.g. a ttl of 60 gives 60,000 ms; the long multiply avoids int overflow. A ttl of 0 or
        // less keeps 300,000 ms.
        ttlMillis = ttlSeconds > 0 ? ttlSeconds * 1000L : DEFAULT_TTL_MILLIS;
        return this;
    }

    public HttpDnsEntry setIpPrior(boolean ipPrior) {
        isIpPrior = ipPrior;
        return this;
    }

    public boolean isEntryValid() {
        // A newly built entry has timestamp 0, so it reads as expired until setSyncState or
        // loadEntry sets a time.
        return System.currentTimeMillis() - syncTimestamp < ttlMillis;
    }

    public boolean isIpsEmpty() {
        return ips.isEmpty();
    }

    public boolean currentIpValid() {
        return isEntryValid() && currentIndex >= 0 && currentIndex < ips.size();
    }

    public boolean nextIpValid() {
        // Needs a valid entry and a further address; e.g. with three ips at index 2 this returns
        // false.
        return isEntryValid() && currentIndex + 1 < ips.size();
    }

    public boolean switchNextIp() {
        if (!nextIpValid()) {
            return false;
        }
        currentIndex++;
        return true;
    }

    public String getCurrentIp() {
        // Gives "" instead of throwing when out of range, and it does not check expiry.
        return currentIndex >= 0 && currentIndex < ips.size() ? ips.get(currentIndex) : "";
    }

    /**
     * One line for HttpDnsMap's cache: JSON with the addresses joined by "#", so it holds neither
     * "%" nor ";".
     */
    public String dumpEntry() {
        try {
            JSONObject json = new JSONObject();
            json.put("ips", String.join("#", ips));
            json.put("index", currentIndex);
            json.put("timestamp", syncTimestamp);
            json.put("ttl", ttlMillis);
            json.put("prior", isIpPrior);
            return json.toString();
        } catch (Exception e) {
            Logging.logStacktrace(e);
            return "";
        }
    }

    /**
     * Reads what dumpEntry wrote; stored entries came from successful syncs.
     */
    public static HttpDnsEntry loadEntry(String dump) {
        try {
            JSONObject json = new JSONObject(dump);
            String joined = json.optString("ips");
            // An empty "ips" string yields an empty list, because splitting "" would give one
            // empty address.
            HttpDnsEntry entry = new HttpDnsEntry(joined.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(joined.split("#"))));
            entry.currentIndex = json.optInt("index");
            entry.syncTimestamp = json.optLong("timestamp");
            // A missing ttl falls back to five minutes. A missing index or timestamp reads as 0,
            // so a line without a timestamp is already expired.
            entry.ttlMillis = json.optLong("ttl", DEFAULT_TTL_MILLIS);
            entry.isIpPrior = json.optBoolean("prior");
            entry.syncSuccess = true;
            return entry;
        } catch (Exception e) {
            Logging.logStacktrace(e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "HttpDnsEntry{ips=" + ips + ", currentIndex=" + currentIndex + ", syncTimestamp=" + syncTimestamp
                + ", ttlMillis=" + ttlMillis + ", syncSuccess=" + syncSuccess + ", isIpPrior=" + isIpPrior + "}";
    }
}
