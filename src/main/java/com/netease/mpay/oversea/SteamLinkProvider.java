/*
 * STEAM login provider that performs no sign-in: login and silentLogin both report success at once
 * with null values, and buildLoginItems returns null.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;

import java.util.ArrayList;

public class SteamLinkProvider extends BaseThirdPartyLogin {

    @Override
    public void login(Activity activity, boolean withPopup) {
        // Reports success immediately with all-null arguments, ignoring withPopup.
        resultCallback.onSuccess(null, null, null);
    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.STEAM;
    }

    @Override
    public void silentLogin(Activity activity) {
        resultCallback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String appKey, String callbackUrl) {
        return null;
    }

}
