/*
 * Turns alternating key/value arguments into a JSONObject for client-log records. Keys go through
 * String.valueOf, so a null key becomes the text "null".
 */
package com.netease.ntunisdk.base.utils.clientlog;

import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientLogUtils {
    /** Key, value, key, value... as a JSON object; a trailing key without a value is dropped. */
    public static JSONObject objArgs2Json(Object... args) {
        JSONObject json = new JSONObject();
        for (int i = 0; args != null && i + 1 < args.length; i += 2) {
            try {
                // putOpt skips null values, so e.g. ("a", null, "b", 1) gives {"b":1}.
                json.putOpt(String.valueOf(args[i]), args[i + 1]);
            } catch (JSONException e) {
                UniSdkUtils.w("UniSDK ClientLogUtils", "objArgs2Json: " + e.getMessage());
            }
        }
        return json;
    }
}
