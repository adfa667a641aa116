/*
 * One callback that carries a module command's success flag and its JSON data.
 */
package com.netease.mpay.oversea.api;

import org.json.JSONObject;

/**
 * The answer of a module command: whether it succeeded, and its data (on failure "code" and "msg").
 */
public interface ApiCallback {
    void onFinish(boolean success, JSONObject data);
}
