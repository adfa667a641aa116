/*
 * Singleton holder for the loading-indicator choice. getInstance ignores the activity and always
 * returns the same object. notifyVisibilityChanged writes the new value to the debug log and
 * stores nothing.
 */
package com.netease.ntunisdk.base.utils;

import android.app.Activity;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Whether the SDK may put its loading indicator over an activity: the game allows or hides it
 * (setLoadingUIVisible, kept as the prop HIDE_LOADING_UI). No screen of the base in this build
 * puts one up, so the choice is only logged here.
 */
public class LoadingDialog {
    private static final LoadingDialog sInstance = new LoadingDialog();

    public static LoadingDialog getInstance(Activity activity) {
        return sInstance;
    }

    public void notifyVisibilityChanged(boolean visible) {
        UniSdkUtils.d("UniSDK LoadingDialog", "loading UI visible: " + visible);
    }
}
