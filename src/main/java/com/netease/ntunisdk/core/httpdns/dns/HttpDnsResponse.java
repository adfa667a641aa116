/*
 * Parses a DNS service reply as a JSON object with domain, ttl and addrs, keeping only addresses
 * shaped like IPv4. domain and ttl default to empty and 0 when absent. Parsing failures, including
 * a missing addrs array or a body that is not an object, surface as JSONException.
 */
package com.netease.ntunisdk.core.httpdns.dns;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HttpDnsResponse {

    public final String domain; // 响应中返回的domain
    public final int ttl; // ip地址的生存时间
    public final ArrayList<String> addrs; // ip地址

    public HttpDnsResponse(String response) throws JSONException {
        try {
            JSONObject jo = (JSONObject) new JSONTokener(response).nextValue();

            this.domain = jo.optString("domain");
            this.ttl = jo.optInt("ttl");

            addrs = new ArrayList<>();

            JSONArray addrsj = jo.optJSONArray("addrs");

            // 只保留去掉数字后恰好剩3个字符(IPv4形式)的地址
            for (int ai = 0; ai < addrsj.length(); ai++) {
                String addr = addrsj.getString(ai);
                if (!TextUtils.isEmpty(addr) && 3 == addr.replaceAll("\\d", "").length()) {
                    addrs.add(addr);
                }
            }

        } catch (ClassCastException e) {
            // nextValue() 结果强制转换失败
            throw new JSONException(e.getMessage());
        } catch (Exception e) {
            // 其他异常统一转为JSONException抛出
            throw new JSONException(e.getMessage());
        }
    }
}
