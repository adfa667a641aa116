/*
 * Serializes review results. The public overloads differ only in how malicious is given, and all
 * of them end in the private builder, which puts the four keys into one JSONObject and returns its
 * string form.
 */
package com.netease.environment.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the review result JSON handed back to the engine: code (200 pass, 206 replaced, 100 time
 * out, 500 error), message (the checked text or a reason), malicious (the keys of the patterns that
 * matched, or "-1" when there are none) and trace (where the result was decided).
 */
public class ResultFactory {

    public static String build(int code, String message, List<String> malicious, String trace) {
        // A list becomes a JSON array such as ["k1","k2"], while the String overload stores a
        // plain string such as "-1".
        return build(code, message, new JSONArray(malicious), trace);
    }

    public static String build(int code, String message, String malicious, String trace) {
        // The Object cast selects the private overload; without it, this method would call itself.
        return build(code, message, (Object) malicious, trace);
    }

    public static String build(Exception ex, String trace) {
        // An exception becomes code 500, with the exception's toString as the message and no
        // matched keys.
        return build(500, String.valueOf(ex), "-1", trace);
    }

    private static String build(int code, String message, Object malicious, String trace) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("message", message);
            result.put("malicious", malicious);
            result.put("trace", trace);
        } catch (JSONException e) {
            Log2.error("ResultFactory", e.toString());
        }
        return result.toString();
    }
}
