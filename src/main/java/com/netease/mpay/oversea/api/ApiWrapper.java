/*
 * A module exposes its name, takes a context and JSON init arguments, reports whether it is ready,
 * hands out its underlying instance, and runs commands by method name, answering through
 * ApiCallback.
 */
package com.netease.mpay.oversea.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * A module that another plug-in registers with ApiManager under its name ("google", "dmmstore"),
 * so that the account SDK can run its commands without linking the module's library.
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
