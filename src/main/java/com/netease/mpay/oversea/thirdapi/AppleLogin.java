/*
 * Runs Sign in with Apple by handing the platform to LoginProxyActivity's launcher, then turns the
 * proxy's ResultCallback into calls on the inherited resultCallback. A null or finishing activity
 * fails with -4. A proxy failure fails with -2 and its message, and an empty token fails with -3.
 * A non-empty token succeeds with an empty set as the third argument. buildLoginItems then packs
 * that token as login_code next to the platform's account_type code for the login request.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.LoginProxyActivity;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.ResultCallback;
import com.netease.mpay.oversea.SdkContext;

import java.util.ArrayList;
import java.util.HashSet;

public class AppleLogin extends BaseThirdPartyLogin {

    /**
     * Read from SdkContext once, when the object is built, so this instance keeps whatever game id
     * was current at that moment.
     */
    private String appKey = SdkContext.getInstance().getGameId();

    @Override
    public void login(Activity context, boolean removeAccount) {
        if (null == context || context.isFinishing()) {
            resultCallback.onFailed(-4, "");
        } else {
            new LoginProxyActivity.LoginLauncher().launch(
                    context, appKey, LoginPlatform.SIGN_IN_WITH_APPLE, action, new ResultCallback() {

                        @Override
                        public void onFailure(String errorMsg) {
                            resultCallback.onFailed(-2, errorMsg);
                        }

                        @Override
                        public void onSuccess(String authToken) {
                            // TextUtils.isEmpty treats both null and "" as missing, so neither can
                            // reach onSuccess.
                            if (TextUtils.isEmpty(authToken)) {
                                resultCallback.onFailed(-3, "Token is null");
                            } else {
                                resultCallback.onSuccess(null, authToken, new HashSet<String>());
                            }
                        }
                    });
        }
    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.SIGN_IN_WITH_APPLE;
    }

    @Override
    public void silentLogin(Activity context) {
        // No provider-side session is held, so a silent login succeeds at once with all-null values.
        resultCallback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String deviceId, String authToken) {
        ArrayList<NameValue> params = new ArrayList<>();
        // login_code is left out when the token is null or empty, while account_type is added in
        // every case.
        if (!TextUtils.isEmpty(authToken)) {
            params.add(new NameValuePair("login_code", authToken));
        }
        params.add(new NameValuePair("account_type", "" + LoginPlatform.SIGN_IN_WITH_APPLE.getCode()));
        return params;
    }
}
