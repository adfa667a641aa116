/*
 * Loads event definitions from an app asset into an in-memory map for each pair, shaped as event
 * code → (eventType → JSONArray of entries). readJsonAsset accepts plain JSON, or Base64 text that
 * decrypts with appKey into JSON. loadInto adds each event code not already in the map, grouping
 * its array by eventType. load merges into the existing map, reload clears the map first, and
 * getEvents returns that same live map.
 */
package com.netease.mcount.clientlog;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.util.Base64Codec;
import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.CryptoUtils;
import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientLogAssetCache {
    private static final Map instances = new ConcurrentHashMap();
    private String appKey;
    private String bizKey;
    /**
     * A plain HashMap that load, reload and getEvents callers all share without any lock.
     */
    private Map eventCache = new HashMap();

    /**
     * This constructor is public, so an object built directly is separate from the one in the
     * instances map that load and reload fill.
     */
    public ClientLogAssetCache(String appKey, String bizKey) {
        this.appKey = appKey;
        this.bizKey = bizKey;
    }

    public static ClientLogAssetCache getInstance(String appKey, String bizKey) {
        String key = CommonUtils.joinKeys(appKey, bizKey);
        if (!instances.containsKey(key)) {
            synchronized (instances) {
                if (!instances.containsKey(key)) {
                    instances.put(key, new ClientLogAssetCache(appKey, bizKey));
                }
            }
        }
        return (ClientLogAssetCache) instances.get(key);
    }

    private static JSONObject readJsonAsset(Context context, String appKey, String bizKey, String assetName) throws IOException, JSONException {
        if (TextUtils.isEmpty(assetName)) {
            return null;
        }
        // Returns null for an empty asset name; a missing asset makes open throw IOException,
        // which loadInto logs.
        InputStream is = context.getAssets().open(assetName);
        String result = StreamUtils.readStream(is);
        JSONObject json = null;
        boolean isTextJson = false;
        try {
            // Plain JSON is tried first; any parse failure falls through to the decode path.
            json = new JSONObject(result);
            isTextJson = true;
        } catch (JSONException e) {
            isTextJson = false;
        }
        if (!isTextJson) {
            // 非明文JSON时按Base64解码后再解密
            byte[] encrypted = Base64Codec.decode(result, 0);
            String decrypted = new String(CryptoUtils.decrypt(encrypted, appKey));
            json = new JSONObject(decrypted);
        }
        return json;
    }

    public static void reload(Context context, String appKey, String bizKey, String assetName) {
        ClientLogAssetCache cache = getInstance(appKey, bizKey);
        // Because the map is cleared first, a failed read leaves the cache empty instead of
        // holding the old events.
        cache.eventCache.clear();
        loadInto(context, appKey, bizKey, assetName, cache.eventCache);
    }

    public Map getEvents() {
        return eventCache;
    }

    public static void load(Context context, String appKey, String bizKey, String assetName) {
        // The map is not cleared here, so codes already cached keep their old groups and only new
        // codes are added.
        loadInto(context, appKey, bizKey, assetName, getInstance(appKey, bizKey).eventCache);
    }

    private static void loadInto(Context context, String appKey, String bizKey, String assetName, Map eventCache) {
        try {
            JSONObject json = readJsonAsset(context, appKey, bizKey, assetName);
            if (json == null) {
                return;
            }
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String eventCode = it.next();
                // The first definition of a code wins; a later load with the same code does not
                // replace it.
                if (eventCache.containsKey(eventCode)) {
                    continue;
                }
                // If a code's value is not an array, an exception ends the loop; codes added
                // before it stay in the map.
                JSONArray data = json.getJSONArray(eventCode);
                eventCache.put(eventCode, groupByEventType(data));
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * For example, [{eventType:a},{eventType:b},{eventType:a}] becomes {a:[first, third],
     * b:[second]}; entries that are not objects or lack eventType are printed and skipped.
     */
    private static Map groupByEventType(JSONArray data) {
        Map group = new HashMap();
        for (int i = 0; i < data.length(); ++i) {
            try {
                JSONObject jo = data.getJSONObject(i);
                String eventType = jo.getString("eventType");
                JSONArray arr = (JSONArray) group.get(eventType);
                if (arr != null) {
                    arr.put(jo);
                } else {
                    arr = new JSONArray();
                    arr.put(jo);
                    group.put(eventType, arr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return group;
    }

}
