/*
 * Wraps a product's store details in a JSON object that obj2Json hands out as a copy.
 */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one product, as a channel answers ntQuerySkuDetails.
 */
public class SkuDetailsInfo {
    private final JSONObject details = new JSONObject();

    public static JSONObject obj2Json(SkuDetailsInfo info) {
        try {
            // Copied by printing and parsing, so the caller can change the result without touching
            // details; a failed parse gives an empty object.
            return new JSONObject(info.details.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
