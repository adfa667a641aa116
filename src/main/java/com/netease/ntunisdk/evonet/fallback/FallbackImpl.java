/*
 * Fetches a per-game fallback list over HTTP and merges it into the domain records that SDKContext
 * hands out. getFallbackList builds the list URL, skips a URL that already loaded, and allows at
 * most five attempts per URL. It then walks the JSON object keyed by domain name and passes each
 * entry to parseFallbackItem, which adds IPs, accelerated domains, fallback domains and speed-test
 * fields to the record. The retry fields are only touched inside the synchronized getFallbackList,
 * so concurrent callers on one instance run check, request and parse one at a time.
 */
package com.netease.ntunisdk.evonet.fallback;

import android.text.TextUtils;

import com.netease.ntunisdk.evonet.CommonNet;
import com.netease.ntunisdk.evonet.NetConfig;
import com.netease.ntunisdk.evonet.Response;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.core.DomainInfo;
import com.netease.ntunisdk.evonet.core.SDKContext;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FallbackImpl {
    
    private static final int MAX_FETCH_ATTEMPTS = 5;
    /**
     * Counts attempts for lastAttemptedUrl; it is raised before the request, so timeouts, empty
     * bodies and parse errors all count toward the cap.
     */
    private int fetchAttempts = 0;
    private String lastAttemptedUrl = null;
    /**
     * Set only after a body parses as a JSON object; until then the same URL is retried on later
     * calls.
     */
    private String fetchedUrl = null;


    // 拉取降级ip列表
    public synchronized void getFallbackList(String gameKey) {
    	String fallbackUrl = SDKContext.getInstance().getFallbackUrl();
    	// A configured URL is used as is; only when it is null or empty is the region default
    	// built, e.g. gameKey "abc" gives the overseas or domestic base followed by "abc.list".
    	String url = fallbackUrl;
    	if (TextUtils.isEmpty(url)) {
	        String uniSdkDomain;
	        if (SDKContext.getInstance().isOversea()) {
	            uniSdkDomain = "https://fallback-intl.example/";
	        } else {
	            uniSdkDomain = "https://fallback-cn.example/";
	        }
		    StringBuilder sb = new StringBuilder(uniSdkDomain);
		    if (uniSdkDomain.endsWith("/")) {
		        sb.append(gameKey).append(".list");
		    } else {
		        sb.append("/").append(gameKey).append(".list");
		    }
		    url = sb.toString();
    	}
        
        // 检查是否已经成功拉取过相同的URL
        if (url.equals(fetchedUrl)) {
            Logger.d("has fetch server list: " + url);
            return;
        }
        
        // 如果 URL 变化了，重置计数
        if (!url.equals(lastAttemptedUrl)) {
            lastAttemptedUrl = url;
            fetchAttempts = 0;
        }
        
        // 检查重试次数
        if (fetchAttempts >= MAX_FETCH_ATTEMPTS) {
            Logger.w("fallback list 拉取尝试已达上限(" + MAX_FETCH_ATTEMPTS + "),本进程内不再尝试: " + url);
            return;
        }
        
        fetchAttempts++;
        Logger.d("fetch server list from:" + url + (TextUtils.isEmpty(fallbackUrl) ? " (default)" : ""));
        HashMap<String, String> headers = new HashMap<>();
        NetConfig netConfig = new NetConfig(5000, 5000)
            .setCacheMode(1);
        Response res = CommonNet.getInstance().get(url, headers, netConfig);
        // A null response or empty body is logged but not recorded, so a later call retries while
        // attempts remain.
        if (res != null && !TextUtils.isEmpty(res.httpBody)) {
            Logger.i("result:" + res.httpBody);
            try {
                // The body must be a JSON object mapping domain names to objects; empty keys and
                // non-object values are skipped, and a non-object body throws, leaving fetchedUrl
                // unset.
                JSONObject json = new JSONObject(res.httpBody);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String domain = keys.next();
                    if (TextUtils.isEmpty(domain)) continue;
                    JSONObject itemJson = json.optJSONObject(domain);
                    if (itemJson == null) continue;
                    DomainInfo domainInfo = SDKContext.getInstance().getOrCreateDomain(domain);
                    parseFallbackItem(domainInfo, itemJson);
                    Logger.d("ip:" + domainInfo.toString());
                }
                // 成功拉取，记录 URL
                fetchedUrl = url;
            } catch (JSONException e) {
                Logger.logStackTrace(e);
            }
        } else {
            Logger.w("fetch server list failed or empty: " + url);
        }
    }
    


    /**
     * Each array key is optional and every element goes through optString unfiltered, so
     * non-string elements arrive as their text form; IPs are tagged "anycast".
     */
    public void parseFallbackItem(DomainInfo domainInfo, JSONObject itemJson) {
        JSONArray ipsJson = itemJson.optJSONArray("ip_addresses");
        if (ipsJson != null) {
            for (int i = 0; i < ipsJson.length(); i++) {
                String ip = ipsJson.optString(i);
                domainInfo.addIpAddress(ip, "anycast");
            }
        }

        JSONArray domainAddrJson = itemJson.optJSONArray("domain_addr");
        if (domainAddrJson != null) {
            for (int i = 0; i < domainAddrJson.length(); i++) {
                String accDomain = domainAddrJson.optString(i);
                domainInfo.addFallbackAccDomain(accDomain);
            }
        }

        JSONArray fallbackDomainJson = itemJson.optJSONArray("fallback_domain");
        if (fallbackDomainJson != null) {
            for (int i = 0; i < fallbackDomainJson.length(); i++) {
                String fallbackDomain = fallbackDomainJson.optString(i);
                domainInfo.addFallbackDomain(fallbackDomain);
            }
        }

        // 解析测速相关字段
        String url = itemJson.optString("url", null);
        String response = itemJson.optString("response", null);
        
        if (!TextUtils.isEmpty(url)) {
            domainInfo.setTestUrl(url);
        }
        if (!TextUtils.isEmpty(response)) {
            domainInfo.setTestResponse(response);
        }
        
        // 调试日志
        if (domainInfo.supportSpeedTest()) {
            Logger.i(String.format("[%s] 支持测速: url=%s, response=%s", 
                domainInfo.getDomain(), url, response));
        } else {
            Logger.d(String.format("[%s] 不支持测速（缺少 url 或 response）", 
                domainInfo.getDomain()));
        }
    }
}
