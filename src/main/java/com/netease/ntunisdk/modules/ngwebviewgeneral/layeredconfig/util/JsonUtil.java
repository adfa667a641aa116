package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.util;

import androidx.annotation.Nullable;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 工具类
 * <p>
 * 提供安全的 JSON 字段提取方法，避免直接抛出异常。
 * </p>
 *
 * <p><b>安全策略:</b></p>
 * <ul>
 *   <li>原始类型方法：字段缺失或 null 时返回默认值</li>
 *   <li>对象类型方法：字段缺失或 null 时返回 null</li>
 *   <li>put 方法：value 为 null 时跳过，异常时记录错误日志</li>
 * </ul>
 */
public final class JsonUtil {

    private static final String TAG = "JsonUtil";

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private JsonUtil() {
    }

    // ==================== Get 方法（基本值类型）====================

    /**
     * 安全获取 Boolean 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @return 字段值，缺失或 null 时返回 null
     */
    @Nullable
    public static Boolean getBoolean(@Nullable JSONObject json, String key) {
        // A key whose value is JSONObject.NULL counts as absent, just like a missing key.
        // optBoolean accepts true/false and the strings "true"/"false" in any case; any other
        // present value yields false, not null.
        if (json != null && json.has(key) && !json.isNull(key)) {
            return json.optBoolean(key);
        } else {
            return null;
        }
    }

    /**
     * 安全获取 boolean 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param defaultValue 默认值
     * @return 字段值，缺失或 null 时返回默认值
     */
    public static boolean getBoolean(@Nullable JSONObject json, String key, boolean defaultValue) {
        if (json != null && json.has(key) && !json.isNull(key)) {
            // The default applies both when the key is absent and when a present value cannot be
            // coerced, e.g. "abc" gives defaultValue.
            return json.optBoolean(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * 安全获取 Integer 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @return 字段值，缺失或 null 时返回 null
     */
    @Nullable
    public static Integer getInt(@Nullable JSONObject json, String key) {
        if (json != null && json.has(key) && !json.isNull(key)) {
            // A present but non-numeric value yields 0, not null; numbers and numeric strings are
            // coerced, and fractions truncate, e.g. 3.9 gives 3.
            return json.optInt(key);
        } else {
            return null;
        }
    }

    /**
     * 安全获取 int 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param defaultValue 默认值
     * @return 字段值，缺失或 null 时返回默认值
     */
    public static int getInt(@Nullable JSONObject json, String key, int defaultValue) {
        if (json != null && json.has(key) && !json.isNull(key)) {
            return json.optInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * 安全获取 Long 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @return 字段值，缺失或 null 时返回 null
     */
    @Nullable
    public static Long getLong(@Nullable JSONObject json, String key) {
        if (json != null && json.has(key) && !json.isNull(key)) {
            // As with getInt, a present non-numeric value yields 0 rather than null.
            return json.optLong(key);
        } else {
            return null;
        }
    }

    /**
     * 安全获取 long 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param defaultValue 默认值
     * @return 字段值，缺失或 null 时返回默认值
     */
    public static long getLong(@Nullable JSONObject json, String key, long defaultValue) {
        if (json != null && json.has(key) && !json.isNull(key)) {
            return json.optLong(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * 安全获取 Double 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @return 字段值，缺失或 null 时返回 null
     */
    @Nullable
    public static Double getDouble(@Nullable JSONObject json, String key) {
        if (json != null && json.has(key) && !json.isNull(key)) {
            // A present non-numeric value yields NaN rather than null, so callers must check for
            // NaN.
            return json.optDouble(key);
        } else {
            return null;
        }
    }

    /**
     * 安全获取 double 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param defaultValue 默认值
     * @return 字段值，缺失或 null 时返回默认值
     */
    public static double getDouble(@Nullable JSONObject json, String key, double defaultValue) {
        if (json != null && json.has(key) && !json.isNull(key)) {
            return json.optDouble(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * 安全获取 String 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @return 字段值，缺失或 null 时返回 null
     */
    @Nullable
    public static String getString(@Nullable JSONObject json, String key) {
        if (json != null && json.has(key) && !json.isNull(key)) {
            // Non-string values come back as their text form, e.g. 5 gives "5" and true gives
            // "true".
            return json.optString(key, null);
        } else {
            return null;
        }
    }

    /**
     * 安全获取 String 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param defaultValue 默认值
     * @return 字段值，缺失或 null 时返回默认值
     */
    @Nullable
    public static String getString(@Nullable JSONObject json, String key, @Nullable String defaultValue) {
        if (json != null && json.has(key) && !json.isNull(key)) {
            // The default is returned only when the key is absent or null; a present non-string
            // value is converted to text instead.
            return json.optString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    // ==================== Get 方法（对象和数组类型，返回 null）====================

    /**
     * 安全获取 JSONObject 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @return 字段值，缺失或 null 时返回 null
     */
    @Nullable
    public static JSONObject getJSONObject(@Nullable JSONObject json, String key) {
        if (json != null && json.has(key) && !json.isNull(key)) {
            // A present value of another type, e.g. a string or an array, also yields null.
            return json.optJSONObject(key);
        } else {
            return null;
        }
    }

    /**
     * 安全获取 JSONArray 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @return 字段值，缺失或 null 时返回 null
     */
    @Nullable
    public static JSONArray getJSONArray(@Nullable JSONObject json, String key) {
        if (json != null && json.has(key) && !json.isNull(key)) {
            // A present value that is not an array yields null.
            return json.optJSONArray(key);
        } else {
            return null;
        }
    }

    // ==================== Put 方法 ====================

    /**
     * 安全添加 Boolean 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param value 字段值，null 时跳过
     */
    public static void putBoolean(@Nullable JSONObject json, String key, @Nullable Boolean value) {
        // A null value skips the write entirely, so the key stays absent rather than becoming JSON
        // null.
        if (value != null) {
            try {
                // json.put throws on a null key; the exception is only logged, so the caller sees
                // no failure and the key is not written.
                json.put(key, value);
            } catch (Exception ex) {
                NgWebviewLog.e(TAG, "putBoolean Error: " + ex.getMessage());
            }
        }
    }

    /**
     * 安全添加 Integer 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param value 字段值，null 时跳过
     */
    public static void putInt(@Nullable JSONObject json, String key, @Nullable Integer value) {
        if (value != null) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "putInt Error: " + e.getMessage());
            }
        }
    }

    /**
     * 安全添加 Long 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param value 字段值，null 时跳过
     */
    public static void putLong(@Nullable JSONObject json, String key, @Nullable Long value) {
        if (value != null) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "putLong Error: " + e.getMessage());
            }
        }
    }

    /**
     * 安全添加 Double 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param value 字段值，null 时跳过
     */
    public static void putDouble(@Nullable JSONObject json, String key, @Nullable Double value) {
        if (value != null) {
            try {
                // JSONObject.put rejects NaN and infinite doubles with an exception; that value is
                // then dropped and only logged.
                json.put(key, value);
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "putDouble Error: " + e.getMessage());
            }
        }
    }

    /**
     * 安全添加 String 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param value 字段值，null 时跳过
     */
    public static void putString(@Nullable JSONObject json, String key, @Nullable String value) {
        if (value != null) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "putString Error: " + e.getMessage());
            }
        }

    }

    /**
     * 安全添加 JSONObject 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param value 字段值，null 时跳过
     */
    public static void putJSONObject(@Nullable JSONObject json, String key, @Nullable JSONObject value) {
        if (value != null) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "putJSONObject Error: " + e.getMessage());
            }
        }
    }

    /**
     * 安全添加 JSONArray 值
     * 
     * @param json JSON 对象
     * @param key 字段名
     * @param value 字段值，null 时跳过
     */
    public static void putJSONArray(@Nullable JSONObject json, String key, @Nullable JSONArray value) {
        if (value != null) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "putJSONArray Error: " + e.getMessage());
            }
        }
    }
}
