package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;

/**
 * Login handler that does no third-party sign-in: both skip entry points report success at once
 * with all three result values null.
 */
public class ThirdPartySkipHandler extends BaseThirdPartyLogin {
    private LoginPlatform loginType;

    public ThirdPartySkipHandler(LoginPlatform type){
        loginType = type;
    }

    @Override
    public void skipWithFlag(Activity skipActivity,boolean badToken){
        callback.onSuccess(null,null,null);
    }
    @Override
    public LoginPlatform getLoginType() {
        return loginType;
    }
    @Override
    public void skip(Activity activity) {
        callback.onSuccess(null, null, null);
    }
}
