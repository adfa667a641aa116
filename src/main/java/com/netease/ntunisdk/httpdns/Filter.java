/*
 * Keeps a process-wide map of resolution Results and decides whether a new Task can be answered
 * from it. add either calls the task's callback at once with a cached result, or stamps the task
 * with an id and hands it to its httpdns queue. cacheResult fills the map, while Result's TTL
 * timers and clearResultMap empty it. HttpDNSProxy reads the same map, so all of them must build
 * keys in the same "pj__…__dm__…__src__…" form.
 */
package com.netease.ntunisdk.httpdns;

import android.text.TextUtils;

import com.netease.ntunisdk.httpdns.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Filter {
    private final static String TAG = "Filter";
    /**
     * Concurrent map because entries are read, added and removed from several threads, including
     * Result's timer threads; cacheResult screens out null values and empty keys before putting.
     */
    private final Map<String, Result>  mResultMap = new ConcurrentHashMap<String, Result>();
    private static Filter sFilter;

    private Filter() {

    }

    public static Filter getInstance() {
        if (sFilter == null) {
            sFilter = new Filter();
        }
        return  sFilter;
    }

    public void add(Task task) {
        String domain = task.getmDoamin();

        LogUtil.i(TAG + " [add] task domain=" + domain);
        if (TextUtils.isEmpty(domain)) {
            return;
        }

        LogUtil.i(TAG + " [add] cache size=" + mResultMap.size());

        // Example: project "p", domain "a.com" and source "app" give "pj__p__dm__a.com__src__app";
        // the token is not part of the key.
        String cacheKey = "pj__" + task.getmProjectCode() + "__dm__" + task.getmDoamin() + "__src__" + task.getmSource();
        Result result = mResultMap.get(cacheKey);
        if (result != null) {
            JSONObject r = new JSONObject();
            if (result != null) {
                r = result.getResult();
                if (r != null) {
                    JSONObject httpdnsIps = r.optJSONObject("httpdnsips");
                    if (httpdnsIps != null) {
                        JSONArray ips = httpdnsIps.optJSONArray("addrs");
                        // A hit needs a non-empty httpdnsips.addrs array; an entry holding only
                        // dnsips, or an empty list, falls through and is resolved again.
                        if (ips != null && ips.length() > 0) {
                            try {
                                String rawInfoForLog = result.rawJson();
                                LogUtil.saveClientLog("func", "httpdns_cache", "step", "httpdns_done",
                                        "httpdns_version", "1.4.7", "httpdns_code", "0", "raw_info", rawInfoForLog);
                                LogUtil.i(TAG + " [add] 缓存中已存在结果，直接返回");
                            } catch (Exception e) {
                                LogUtil.e(TAG + " [add] cache log exception=" + e);
                            }
                            task.getmCallBack().onResult(result.getmCode(), result.getResult());
                            return;
                        }
                    }
                }
            }
        }

        // The millisecond clock becomes the task id, so two tasks added in the same millisecond
        // get the same id.
        Long taskId = System.currentTimeMillis();
        LogUtil.i(TAG + " [add] taskId=" + taskId);
        task.setmTaskId(taskId + "");
        task.addToHttpdnsQueue();
        return;
    }

    public void cacheResult(String cacheKey, Result result) {
        if (mResultMap == null || result == null || TextUtils.isEmpty(cacheKey)) {
            return;
        }
        mResultMap.put(cacheKey, result);
    }

    public Map<String, Result> getmResultMap() {
        return mResultMap;
    }

    public void clearResultMap() {
        mResultMap.clear();
    }
}
