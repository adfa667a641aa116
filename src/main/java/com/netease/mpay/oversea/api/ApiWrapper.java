package com.netease.mpay.oversea.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * A third-party SDK that a plug-in registers with ApiManager under its apiName, for the account
 * SDK to call by method name; T is the SDK object it wraps.
 */
public interface ApiWrapper<T> {
    String apiName();

    void attachContext(Context context);

    void init(JSONObject args);

    boolean isReady();

    T getApiInstance();

    void exec(Activity activity, String methodName, JSONObject args, ApiCallback callback);

    void exec(String methodName, ApiCallback callback);
}
