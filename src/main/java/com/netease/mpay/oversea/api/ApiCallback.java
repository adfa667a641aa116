package com.netease.mpay.oversea.api;

import org.json.JSONObject;

/** The answer of an ApiWrapper's exec: success and its data (code, msg and what the login gives). */
public interface ApiCallback {
    void onFinish(boolean success, JSONObject data);
}
