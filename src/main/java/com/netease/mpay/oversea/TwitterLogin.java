package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;

/**
 * Every login entry point is a no-op; only the channel is reported.
 */
@Deprecated
public class TwitterLogin extends BaseThirdPartyLogin {
    @Override
    public LoginPlatform getChannel() {
        return LoginPlatform.TWITTER;
    }

    @Override
    public void startLoginSilently(Activity activity, boolean loginAfterLogout) {
    }

    @Override
    public void startLogin(Activity activity) {
    }
}
