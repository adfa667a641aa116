/*
 * A Twitter login whose silent and interactive logins do nothing, so only getAuthType has an
 * effect.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;

@Deprecated
public class TwitterLogin extends BaseThirdPartyLogin {
    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.TWITTER;
    }

    @Override
    public void silentLogin(Activity activity) {
    }

    @Override
    public void login(Activity activity, boolean silence) {
    }
}
