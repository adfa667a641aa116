package com.netease.ntunisdk.base.utils;

import android.app.Activity;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.WeakHashMap;

/**
 * Whether the SDK may put its loading indicator over an activity: the game allows or hides it
 * (setLoadingUIVisible, kept also as the prop HIDE_LOADING_UI). No screen of the base in this
 * build puts one up, so the game's choice is kept for the activity.
 */
public class LoadingDialog {
    private static final WeakHashMap<Activity, LoadingDialog> sDialogs = new WeakHashMap<>();

    private volatile boolean visible = true;

    public static synchronized LoadingDialog getInstance(Activity activity) {
        LoadingDialog d = sDialogs.get(activity);
        if (d == null) {
            d = new LoadingDialog();
            sDialogs.put(activity, d);
        }
        return d;
    }

    public void notifyVisibilityChanged(boolean visible) {
        this.visible = visible;
        UniSdkUtils.d("UniSDK LoadingDialog", "loading UI visible: " + visible);
    }
}
