/*
 * Callback that receives an integer event type and its JSON payload.
 */
package com.netease.rum.config;

import org.json.JSONObject;

public interface EnentCallbackImpl {
    void enentCallBack(int type, JSONObject jsonObject);
}
