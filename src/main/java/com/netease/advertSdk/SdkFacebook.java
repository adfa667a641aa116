/*
 * Sends app events to Facebook through one AppEventsLogger held in static fields. init must run
 * first: every sending method checks for the logger and only logs an error when it is missing.
 * handleRegistration and handleLevel build standard events and pass them to logEvent, which
 * converts a JSON parameter string when no Bundle is given. onPause and onResume tie the library's
 * session to the game's lifecycle.
 */
package com.netease.advertSdk;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.netease.advertSdk.base.JsonUtils;

/**
 * The Facebook app-events channel of AdvertMgr ("facebook"), listed in ntadvert_data: AdvertMgr
 * hands it the events addressed to "facebook", and Channel the game's pause and resume.
 */
public class SdkFacebook {

    private static final String TAG = "SdkFacebook";
    private static Context ctx;
    private static AppEventsLogger logger;

    public static void init(Context mCtx) {
        Log.i(TAG, "facebook init!");
        // The application context is stored so the static field never holds an Activity, and so
        // onResume can cast it to Application.
        ctx = mCtx.getApplicationContext();
        logger = AppEventsLogger.newLogger(ctx);
    }

    public static void handleRegistration(Bundle bundle) {
        logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, null, bundle);
    }

    public static void handleLevel(String level) {
        // An empty level is rejected before any init check, so nothing is logged for it.
        if (TextUtils.isEmpty(level)) {
            Log.e(TAG, "level is null");
            return;
        }
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, level);
        logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, null, params);
    }

    /** The library keeps the events it has not sent yet while the game is away. */
    public static void onPause() {
        if (logger == null) {
            Log.e(TAG, "facebook is not init");
            return;
        }
        AppEventsLogger.onContextStop();
    }

    public static void onResume() {
        if (logger == null) {
            Log.e(TAG, "facebook is not init");
            return;
        }
        AppEventsLogger.activateApp((Application) ctx);
    }

    /** The amount is the event's value to sum; the bundle may name its currency (fb_currency). */
    public static void handlePurchase(Double value, Bundle bundle) {
        if (logger == null) {
            Log.e(TAG, "facebook is not init");
            return;
        }
        logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, value, bundle);
    }

    /** bundle, else param as a JSON object, becomes the event's parameters. */
    public static void logEvent(String eventName, String param, Bundle bundle) {
        if (logger == null) {
            Log.e(TAG, "facebook is not init");
            return;
        }
        // A given bundle wins: with both a bundle and param, param is ignored; with neither, the
        // event is logged without parameters.
        if (bundle == null && !TextUtils.isEmpty(param)) {
            bundle = JsonUtils.jsonStringToBundle(param);
        }
        logger.logEvent(eventName, bundle);
    }
}
