/*
 * Small static helpers for config strings: trimming, a Base64 check, map-to-JSON conversion, and a
 * kept server key.
 */
package com.netease.ntunisdk.base.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * String helpers for config values.
 */
public class StrUtil {
    /**
     * Matches the Base64 alphabet with line breaks allowed, up to two '=' and optional trailing
     * white space. "{" or a space in the middle fails, so a JSON object or array never matches.
     */
    private static final Pattern BASE64 = Pattern.compile("^[A-Za-z0-9+/\\r\\n]+={0,2}\\s*$");
    private static String sKey;

    /** Keeps the key of the server's HTTP encryption (config UNISDK_SERVER_KEY). */
    public static void setKey(String key) {
        sKey = key;
    }

    /** A config value as it is stored: without surrounding white space. */
    public static String validate(String value) {
        return value == null ? null : value.trim();
    }

    /** True for text made only of Base64 characters (so not JSON) that decodes. */
    public static boolean isBase64(String text) {
        if (TextUtils.isEmpty(text) || !BASE64.matcher(text).matches()) {
            return false;
        }
        // The decode is a second check: e.g. "abcde" passes the pattern but has a bad length, so
        // decode throws and the result is false.
        try {
            Base64.decode(text, Base64.DEFAULT);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static JSONObject mapToJson(Map<String, Object> map) {
        return map == null ? new JSONObject() : new JSONObject(map);
    }

    public static JSONObject mapStrToJson(Map<String, String> map) {
        return map == null ? new JSONObject() : new JSONObject(map);
    }
}
