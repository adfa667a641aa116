/*
 * Parses a JSON DNS answer into its domain, TTL and the addresses that pass an IPv4-shape check;
 * any parse or cast failure is rethrown as JSONException.
 */
package com.netease.mpay.httpdns;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DnsResponse {

    public static boolean isValidIp(String ip) {
        return !TextUtils.isEmpty(ip) && 3 == ip.replaceAll("\\d", "").length();
    }

    public final String domain;
    public final int ttl;
    public final ArrayList<String> addresses;

    public DnsResponse(String json) throws JSONException {
        try {
            JSONObject root = (JSONObject) new JSONTokener(json).nextValue();
            domain = root.optString("domain");
            ttl = root.optInt("ttl");
            addresses = new ArrayList<String>();
            final JSONArray records = root.optJSONArray("addrs");
            // Missing keys give an empty domain, ttl 0 and an empty list; entries failing
            // isValidIp are dropped.
            if (null != records) {
                for (int i = 0; i < records.length(); i++) {
                    String addr = records.getString(i);
                    if (isValidIp(addr)) {
                        addresses.add(addr);
                    }
                }
            }
        }catch(ClassCastException e){
            throw new JSONException(e.getMessage());
        }catch (Exception e){
            throw new JSONException(e.getMessage());
        }
    }

}
