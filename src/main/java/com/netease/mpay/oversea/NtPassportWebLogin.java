/*
 * Login handler for LoginPlatform.NT_PASSPORT_WEB. Both login and silentLogin call
 * resultCallback.onSuccess at once, passing null for all three arguments, without showing any
 * screen. The four-argument constructor keeps none of its arguments, and buildLoginItems returns
 * null.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.ui.TransmissionData;

import java.util.ArrayList;

public class NtPassportWebLogin
        extends BaseThirdPartyLogin {

    public NtPassportWebLogin(PageNavigator navigator, LoginPlatform platform, String callbackMessage, TransmissionData.LoginData loginData){
    }

    @Override
    public void login(Activity activity, boolean fakeUiLogin) {
        resultCallback.onSuccess(null,null,null);
    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.NT_PASSPORT_WEB;
    }

    public NtPassportWebLogin() {
    }

    @Override
    public void silentLogin(Activity activity) {
        resultCallback.onSuccess(null,null,null);
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String userId, String token) {
        return null;
    }
}
