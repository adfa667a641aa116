/*
 * Holds the offline resource settings: an enable flag, a map from page URL prefix to offline
 * resource JSON URL, a preload URL list and a check interval. fromJson and toJson convert to and
 * from JSON and write only the fields that were set. writeToParcel and the Parcel constructor must
 * keep the same field order: enable byte, map size and pairs, preload list, interval. enable is a
 * nullable Boolean, so "never set" is kept apart from false, and the getters supply defaults for
 * unset fields.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OfflineResourceConfig
 * <p>
 * 离线资源配置实体类。
 * <p>
 * 配置结构示例：<pre>
 * {
 *   "enable": true,
 *   "offlineUrls": {
 *     "&lt;urlPrefix&gt;": "&lt;offlineResourceJsonUrl&gt;"
 *   }
 * }
 * </pre>
 * <p>
 * 其中 offlineUrls 为 map 结构，value 为对应的离线资源 json 文件 URL。
 * <p>
 * 内部使用 {@code Map<String, String>} 存储 offlineUrlMap。
 * 支持 Android {@link Parcelable} 序列化。
 * <p>
 * 静态默认实例 {@link #DEFAULT} 表示从未配置过的状态。
 */
public class OfflineResourceConfig implements Parcelable {

    /**
     * Used by isEnable when enable is unset, and by fromJson when "enable" is present but not
     * readable as a boolean, e.g. a number gives false.
     */
    private static final boolean DEFAULT_ENABLE = false;

    /** 默认离线资源检查间隔时间（毫秒），10 分钟 */
    public static final long DEFAULT_CHECK_INTERVAL_MS = 10 * 60 * 1000L;

    /**
     * Built with no fields set, so isEnable is false, isValid is false and the interval is 10
     * minutes; getDefault returns this same object on every call.
     */
    private static final OfflineResourceConfig DEFAULT = new OfflineResourceConfig();

    /**
     * null means not configured; toJson omits it and writeToParcel encodes it as byte 0.
     */
    private Boolean enable;

    /**
     * 页面 URL 前缀到离线资源 json URL 的映射表。
     * <p>
     * key 为入参中的 offlineUrls 的原始 key，查找时精确匹配。
     */
    private Map<String, String> offlineUrlMap;

    /**
     * 预加载的页面 URL 列表。
     */
    private List<String> preloadUrlList;

    /**
     * 离线资源检查间隔时间（毫秒）。
     * 默认值为 {@value DEFAULT_CHECK_INTERVAL_MS} 毫秒（10 分钟）。
     */
    private long checkIntervalMs = DEFAULT_CHECK_INTERVAL_MS;

    public OfflineResourceConfig() {
    }

    /**
     * Parcelable 反序列化构造方法。
     */
    protected OfflineResourceConfig(Parcel in) {
        // Byte code: 0 means null, 1 false, 2 true, as written by writeToParcel; any other byte
        // reads as false.
        byte enableByte = in.readByte();
        enable = enableByte == 0 ? null : (enableByte == 2);
        // -1 marks a null map, as written by writeToParcel; a size of 0 gives an empty map, which
        // is not the same as null.
        int mapSize = in.readInt();
        if (mapSize >= 0) {
            offlineUrlMap = new HashMap<>(mapSize);
            for (int i = 0; i < mapSize; i++) {
                String key = in.readString();
                String value = in.readString();
                // Pairs with a null key or value are dropped, so the rebuilt map can hold fewer
                // than mapSize entries.
                if (key != null && value != null) {
                    offlineUrlMap.put(key, value);
                }
            }
        }
        // Returns null when the list was written as null, so null and empty stay distinct across
        // the Parcel.
        preloadUrlList = in.createStringArrayList();
        checkIntervalMs = in.readLong();
    }

    /**
     * 获取默认实例，表示从未配置过的状态。
     */
    public static OfflineResourceConfig getDefault() {
        return DEFAULT;
    }

    /**
     * 从 JSON 对象构建 OfflineResourceConfig。
     * <p>
     * 仅将 JSON 中显式声明为非空值的字段填充到返回实例中。
     */
    public static OfflineResourceConfig fromJson(JSONObject jsonObject) {
        // A null input yields null, not the DEFAULT instance.
        if (jsonObject == null) {
            return null;
        }

        OfflineResourceConfig config = new OfflineResourceConfig();

        if (jsonObject.has("enable")) {
            config.setEnable(jsonObject.optBoolean("enable", DEFAULT_ENABLE));
        }

        // optJSONObject gives null when the key is absent or not an object; an empty object still
        // sets an empty map, which isValid rejects.
        JSONObject offlineUrlsJson = jsonObject.optJSONObject("offlineUrls");
        if (offlineUrlsJson != null) {
            Map<String, String> urlMap = new HashMap<>();
            Iterator<String> keys = offlineUrlsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = offlineUrlsJson.optString(key);
                // Entries with an empty key or value are left out, e.g. {"a":"","b":"x"} becomes
                // {b=x}.
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    urlMap.put(key, value);
                }
            }
            config.setOfflineUrlMap(urlMap);
        }

        JSONArray preloadUrlsJson = jsonObject.optJSONArray("preloadUrls");
        if (preloadUrlsJson != null) {
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < preloadUrlsJson.length(); i++) {
                String url = preloadUrlsJson.optString(i);
                // Empty strings are skipped; an array of only empty strings still sets an empty
                // list rather than leaving the field null.
                if (url != null && !url.isEmpty()) {
                    urls.add(url);
                }
            }
            config.setPreloadUrlList(urls);
        }

        if (jsonObject.has("checkIntervalMs")) {
            // The value is taken as is; zero or negative intervals are not rejected here.
            config.setCheckIntervalMs(jsonObject.optLong("checkIntervalMs", DEFAULT_CHECK_INTERVAL_MS));
        }

        return config;
    }

    /**
     * 将 OfflineResourceConfig 实例序列化为 JSON 格式的离线资源配置。
     * <p>
     * 输出结构与 {@link #fromJson(JSONObject)} 的输入结构对称。
     *
     * @return 序列化后的 JSONObject
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (enable != null) {
                json.put("enable", enable);
            }

            // An empty map is omitted, so after toJson and then fromJson it comes back as null;
            // isValid is false either way.
            if (offlineUrlMap != null && !offlineUrlMap.isEmpty()) {
                JSONObject offlineUrlsJson = new JSONObject();
                for (Map.Entry<String, String> entry : offlineUrlMap.entrySet()) {
                    offlineUrlsJson.put(entry.getKey(), entry.getValue());
                }
                json.put("offlineUrls", offlineUrlsJson);
            }

            if (preloadUrlList != null && !preloadUrlList.isEmpty()) {
                JSONArray preloadUrlsJson = new JSONArray();
                for (String url : preloadUrlList) {
                    preloadUrlsJson.put(url);
                }
                json.put("preloadUrls", preloadUrlsJson);
            }

            // Only a non-default interval is written, and fromJson falls back to the default when
            // the key is absent, so the value survives a round trip, e.g. 600000 is omitted and
            // 300000 is written.
            if (checkIntervalMs != DEFAULT_CHECK_INTERVAL_MS) {
                json.put("checkIntervalMs", checkIntervalMs);
            }
        } catch (JSONException e) {
            // 忽略序列化异常，返回已写入的部分
        }
        return json;
    }

    public boolean isEnable() {
        return enable != null ? enable : DEFAULT_ENABLE;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Map<String, String> getOfflineUrlMap() {
        // When the map is unset, this returns an immutable empty map; when it is set, it returns
        // the internal map itself, so changes made through it affect this config.
        return offlineUrlMap != null ? offlineUrlMap : Collections.emptyMap();
    }

    public void setOfflineUrlMap(Map<String, String> offlineUrlMap) {
        this.offlineUrlMap = offlineUrlMap;
    }

    public String getOfflineResourceJsonUrl(String canonicalCdnPrefix) {
        if (canonicalCdnPrefix == null || offlineUrlMap == null) {
            return null;
        }
        return offlineUrlMap.get(canonicalCdnPrefix);
    }

    public List<String> getPreloadUrlList() {
        // When the list is unset, a new list is returned on each call, and adding to it does not
        // change this config.
        return preloadUrlList != null ? preloadUrlList : new ArrayList<>();
    }

    public void setPreloadUrlList(List<String> preloadUrlList) {
        this.preloadUrlList = preloadUrlList;
    }

    public long getCheckIntervalMs() {
        return checkIntervalMs;
    }

    public void setCheckIntervalMs(long checkIntervalMs) {
        this.checkIntervalMs = checkIntervalMs;
    }

    /**
     * Needs at least one mapping only; the enable flag is not taken into account.
     */
    public boolean isValid() {
        return offlineUrlMap != null && !offlineUrlMap.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enable == null ? 0 : enable ? 2 : 1));
        if (offlineUrlMap != null) {
            // The size is written before the pairs because the Parcel constructor reads exactly
            // that many key/value pairs.
            dest.writeInt(offlineUrlMap.size());
            for (Map.Entry<String, String> entry : offlineUrlMap.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        } else {
            dest.writeInt(-1);
        }
        // writeStringList accepts null; the constructor's createStringArrayList reads it back as
        // null.
        dest.writeStringList(preloadUrlList);
        dest.writeLong(checkIntervalMs);
    }

    @Override
    public String toString() {
        return "OfflineResourceConfig{"
                + "enable=" + enable
                + ", offlineUrlMap=" + (offlineUrlMap != null ? offlineUrlMap.size() + " entries" : "null")
                + ", preloadUrlList=" + (preloadUrlList != null ? preloadUrlList.size() + " urls" : "null")
                + ", checkIntervalMs=" + checkIntervalMs
                + '}';
    }

    public static final Creator<OfflineResourceConfig> CREATOR = new Creator<OfflineResourceConfig>() {
        @Override
        public OfflineResourceConfig createFromParcel(Parcel in) {
            return new OfflineResourceConfig(in);
        }

        @Override
        public OfflineResourceConfig[] newArray(int size) {
            return new OfflineResourceConfig[size];
        }
    };
}
