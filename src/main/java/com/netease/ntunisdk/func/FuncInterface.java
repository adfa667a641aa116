/*
 * Each feature receives the plug-in's callbacks and JSON requests. It replies through reply, which
 * adds the result fields to the request object and sends it as a string.
 */
package com.netease.ntunisdk.func;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Play Core feature of SdkPlayCore: it hears the plug-in's lifecycle and every extendFunc
 * request, answers the methodIds it knows through the plug-in's extendFuncCall and ignores the rest.
 */
public interface FuncInterface {
    void onCreate(SdkBase sdk, Context context);

    void extendFunc(JSONObject json);

    /**
     * The extra arguments are dropped, so features only need to implement the single-argument
     * form.
     */
    default void extendFunc(JSONObject json, Object... bundle) {
        extendFunc(json);
    }

    default void onResume() {
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    default void onDestroy() {
    }

    /** The request with respCode and respMsg added, sent to the game. */
    static void reply(SdkBase sdk, JSONObject json, int respCode, String respMsg) {
        try {
            json.put("respCode", respCode);
            json.put("respMsg", respMsg);
        } catch (JSONException e) {
            // keys are plain strings
        }
        sdk.extendFuncCall(json.toString());
    }
}
