/*
 * Completes a third-party login without contacting any provider. login and silentLogin both report
 * success at once, with null arguments, through the inherited resultCallback, and getAuthType
 * returns the platform given to the constructor.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;

public class ThirdPartySkipHandler extends BaseThirdPartyLogin {
    private LoginPlatform loginType;

    public ThirdPartySkipHandler(LoginPlatform type){
        loginType = type;
    }

    @Override
    public void login(Activity skipActivity, boolean badToken){
        resultCallback.onSuccess(null,null,null);
    }
    @Override
    public LoginPlatform getAuthType() {
        return loginType;
    }
    @Override
    public void silentLogin(Activity activity) {
        resultCallback.onSuccess(null, null, null);
    }
}
