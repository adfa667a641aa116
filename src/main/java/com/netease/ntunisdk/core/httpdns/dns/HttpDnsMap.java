/*
 * Keeps a concurrent domain-to-HttpDnsEntry map and stores it as one Base64 string in private
 * shared preferences. dump joins entries as domain%entry, separated by ';'; load splits on the
 * same marks, so neither a domain nor an entry's dumped text may contain ';' or '%'. HttpDns.init
 * calls load once, fetch and remove call dump after a change, and the network handler clears only
 * the in-memory map.
 */
package com.netease.ntunisdk.core.httpdns.dns;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.ntunisdk.core.httpdns.HttpDnsEntry;
import com.netease.ntunisdk.core.httpdns.widget.Logging;
import com.netease.ntunisdk.core.httpdns.widget.NetUtils;
import android.util.Base64;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsMap {
    public static final String PREFS_NAME = NetUtils.base64Encode("httpdns.dns.cache");
    public static final String PREFS_KEY = NetUtils.base64Encode("httpdns.dns.cache.key");

    public final Map<String, HttpDnsEntry> records;

    public HttpDnsMap() {
        records = new ConcurrentHashMap<>();
    }

    public void dump(Context context) {
        /*
            缓存格式: 域名%条目数据, 多条之间以 ";" 分隔, 整体 Base64 编码后保存
         */
        try {
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<String, HttpDnsEntry> entry : records.entrySet()) {
                String domain = entry.getKey();
                HttpDnsEntry dns = entry.getValue();
                // Skips empty domains, null values and entries without IPs, so these are absent
                // after the next load; for example, {a.com→E1, b.com→E2} gives
                // "a.com%<E1>;b.com%<E2>".
                if(!TextUtils.isEmpty(domain) && dns != null && !dns.isIpsEmpty()) {
                    if(sb.length() > 0) {
                        sb.append(";");
                    }

                    sb.append(domain)
                            .append("%")
                            .append(dns.dumpEntry());
                }
            }
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String dumpString = sb.toString();
            Logging.detail("dumpString = " + dumpString);
            // Flag 0 is Base64.DEFAULT, which inserts line breaks; Base64.decode in load accepts
            // them.
            settings.edit().putString(PREFS_KEY, Base64.encodeToString(dumpString.getBytes(), 0)).apply();
        } catch (NullPointerException e) {
            Logging.logStacktrace(e);
        } catch (Exception e) {
            Logging.logStacktrace(e);
        }
    }

    /**
     * Clears memory only; the saved copy remains until the next dump overwrites it.
     */
    public void invalidateDnsMap() {
        if(records != null) {
            records.clear();
        }
    }

    /**
     * Returns a map even when nothing is stored or decoding fails; entries parsed before a failure
     * are kept.
     */
    public static HttpDnsMap load(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String loadString = p.getString(PREFS_KEY, "");
        HttpDnsMap dnsMap = new HttpDnsMap();
        if(!TextUtils.isEmpty(loadString)) {
            try {
                loadString = new String(Base64.decode(loadString, 0));
                Logging.detail("loadString = " + loadString);
                String[] mapEntryStrArray = loadString.split(";");
                for(String mapEntry : mapEntryStrArray) {
                    String[] mapMember = mapEntry.trim().split("%");
                    // Pieces without '%' are skipped, and only the text between the first and
                    // second '%' becomes the entry.
                    if(mapMember.length > 1) {
                        dnsMap.records.put(mapMember[0].trim(), HttpDnsEntry.loadEntry(mapMember[1].trim()));
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                Logging.logStacktrace(e);
            } catch (Exception e) {
                Logging.logStacktrace(e);
            }
        }
        return dnsMap;
    }

}
