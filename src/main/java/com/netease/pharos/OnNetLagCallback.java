/*
 * Declares one method that receives the result as a JSONObject.
 */
package com.netease.pharos;

import org.json.JSONObject;

/**
 * Net-lag result as PharosProxy hands it on, parsed.
 */
public interface OnNetLagCallback {
    void onFinish(JSONObject result);
}
