/*
 * Static helpers around DMM's AuthActivity. login starts it for a result under REQUEST_CODE with
 * the auto_login extra. The getters read the token or the error message from the returned intent,
 * and both give null for a null intent.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;

import com.dmm.android.lib.auth.AuthActivity;

/**
 * Starts DMM's sign-in screen for the provider's activity; its answer carries the login token, or
 * an error message when the user backs out.
 */
public final class DMMLoginActivity {
    private static final int REQUEST_CODE = 0xd33;

    public static void login(Activity activity, boolean autoLogin) {
        activity.startActivityForResult(new Intent(activity, AuthActivity.class).putExtra("auto_login", autoLogin), REQUEST_CODE);
    }

    public static String getLoginToken(Intent data) {
        return data == null ? null : data.getStringExtra(AuthActivity.EXTRA_TOKEN);
    }

    public static String getErrorMsg(Intent data) {
        return data == null ? null : data.getStringExtra(AuthActivity.EXTRA_ERROR);
    }
}
