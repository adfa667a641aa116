/*
 * Always passes ActionType.SWITCH_ACCOUNT to GoogleLoginApi's initialize, whatever action the
 * caller gave, so both tracking and the login run as an account switch.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.ActionType;

/**
 * Google login for games whose config switches every Google login to the account chooser
 * (useGoogleSwitchLogin): it runs as GoogleLoginApi's switch-account login.
 */
public class GoogleSwitchLogin extends GoogleLoginApi {
    @Override
    public BaseThirdPartyLogin initialize(Activity activity, ActionType actionType) {
        return super.initialize(activity, ActionType.SWITCH_ACCOUNT);
    }
}
