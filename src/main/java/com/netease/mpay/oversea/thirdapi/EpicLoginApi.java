/*
 * Logs in through Epic by opening the SDK's proxy login screen and passing the returned token
 * string to resultCallback. buildLoginItems then turns that token into server form fields. Silent
 * login opens nothing and reports success with no token.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.LoginProxyActivity;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;
import com.netease.mpay.oversea.ResultCallback;
import com.netease.mpay.oversea.SdkContext;

import java.util.ArrayList;
import java.util.HashSet;

public class EpicLoginApi extends BaseThirdPartyLogin {

    @Override
    public void login(final Activity activity, boolean silence) {
        // A missing or finishing activity cannot host the login screen, so failure -4 is reported
        // at once and nothing is launched.
        if (activity == null || activity.isFinishing()) {
            resultCallback.onFailed(-4, "");
            return;
        }
        LoginProxyActivity.LoginLauncher loginLauncher = new LoginProxyActivity.LoginLauncher();
        loginLauncher.launch(activity, SdkContext.getInstance().getGameId(), LoginPlatform.EPIC, action, new ResultCallback() {
            @Override
            public void onFailure(String errorMsg) {
                resultCallback.onFailed(-2, errorMsg);
            }

            @Override
            public void onSuccess(String tokenString) {
                // A null or empty token from the proxy screen counts as failure -3. A non-empty
                // one succeeds with no uid and an empty permission set.
                if (TextUtils.isEmpty(tokenString)) {
                    resultCallback.onFailed(-3, "Token is null");
                } else {
                    resultCallback.onSuccess(null, tokenString, new HashSet<String>());
                }
            }
        });
    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.EPIC;
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String at) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        // login_code is left out for an empty token, but account_type carrying the Epic code is
        // always added, so the list is never empty.
        if(!TextUtils.isEmpty(at)){
            params.add(new NameValuePair("login_code",at));
        }
        params.add(new NameValuePair("account_type",""+LoginPlatform.EPIC.getCode()));
        return params;
    }

    @Override
    public void silentLogin(Activity activity) {
        // 不唤起登录页,直接返回空token
        resultCallback.onSuccess(null, null, null);
    }
}
