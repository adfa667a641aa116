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

/**
 * Discord login through the proxy activity flow. The result codes match AppleLogin: -4 for an
 * unusable activity, -2 for a proxy failure, -3 for an empty token.
 */
public class DiscordLogin extends BaseThirdPartyLogin {

    private String appKey = SdkContext.getInstance().getGameId();

    @Override
    public void login(Activity context, boolean removeAccount) {
        if (null == context || context.isFinishing()) {
            loginCallback.onFailed(-4, "");
        } else {
            new LoginProxyActivity.LoginLauncher().launch(
                    context, appKey, LoginPlatform.DISCORD, actionType, new ResultCallback() {

                        @Override
                        public void onFailure(String errorMsg) {
                            loginCallback.onFailed(-2, errorMsg);
                        }

                        @Override
                        public void onSuccess(String authToken) {
                            if (TextUtils.isEmpty(authToken)) {
                                loginCallback.onFailed(-3, "Token is null");
                            } else {
                                loginCallback.onSuccess(null, authToken, new HashSet<String>());
                            }
                        }
                    });
        }
    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.DISCORD;
    }

    @Override
    public void logout(Activity context) {
        // There is no local session to clear, so logout succeeds immediately with all-null values.
        loginCallback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<NameValue> buildLoginParams(String deviceId, String authToken) {
        ArrayList<NameValue> params = new ArrayList<>();
        // login_code is sent only for a non-empty token; account_type is always the DISCORD code.
        if (!TextUtils.isEmpty(authToken)) {
            params.add(new NameValuePair("login_code", authToken));
        }
        params.add(new NameValuePair("account_type", "" + LoginPlatform.DISCORD.getCode()));
        return params;
    }
}
