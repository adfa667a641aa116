/*
 * Null-tolerant JSON readers: a null object or a missing or JSON-null field gives a default
 * instead of an exception. A helper also turns a string list into a JSONArray.
 */
package com.netease.ntunisdk.modules.canary.utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 读取工具：缺失或为 null 的字段返回默认值
 */
public final class JsonUtils {

    private JsonUtils() {}

    /**
     * The value as text (an object or array gives its JSON text); null when the key is missing or
     * JSON null.
     */
    public static String optString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    public static int optInt(JSONObject json, String key, int defaultValue) {
        // A null json or JSON null gives defaultValue here; any other value that cannot be read as
        // a number also gives defaultValue through optInt.
        if (json == null || json.isNull(key)) {
            return defaultValue;
        }
        return json.optInt(key, defaultValue);
    }

    public static JSONObject optJSONObject(JSONObject json, String key) {
        // Null when json is null, when the key is missing, or when its value is not an object.
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONArray listToJsonArray(List<String> list) {
        JSONArray array = new JSONArray();
        // Items keep the list's order.
        for (String item : list) {
            array.put(item);
        }
        return array;
    }
}
