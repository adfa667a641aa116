/*
 * Logs named events to Firebase Analytics through one instance kept in a static field. init must
 * run before handleCustomEvent; until then that method only logs an error and sends nothing.
 */
package com.netease.advertSdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.netease.advertSdk.base.JsonUtils;

/**
 * The Firebase Analytics channel of AdvertMgr ("firebase"). SdkFirebaseAnalytics registers it
 * through AdvertMgr.initClass and from then on leaves the events addressed to "firebase" to it.
 */
public class SdkFirebase {

    private static final String TAG = "SdkFirebase";
    private static FirebaseAnalytics firebaseAnalytics;

    public static void init(Context ctx) {
        Log.i(TAG, "firebase init!");
        firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    /**
     * json, when given, becomes the event's parameters; text that is not a JSON object logs the
     * event without parameters.
     */
    public static void handleCustomEvent(String eventName, String json) {
        // The name is checked before the instance, so an empty name is refused even when Firebase
        // is not initialised.
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "eventName is null");
            return;
        }
        if (firebaseAnalytics == null) {
            Log.e(TAG, "firebase is not init");
            return;
        }
        // Empty json means no parameters at all, not an empty Bundle.
        Bundle params = TextUtils.isEmpty(json) ? null : JsonUtils.jsonStringToBundle(json);
        firebaseAnalytics.logEvent(eventName, params);
    }
}
