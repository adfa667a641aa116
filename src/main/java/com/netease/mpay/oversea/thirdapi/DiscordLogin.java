/*
 * Drives the Discord sign-in through LoginProxyActivity's launcher and maps its outcome onto the
 * inherited resultCallback. An unusable activity gives -4, a proxy failure gives -2 with the
 * proxy's message, an empty token gives -3, and a non-empty token succeeds. For the login request,
 * buildLoginItems sends that token as login_code with the DISCORD account_type code. silentLogin
 * never touches the proxy.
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

public class DiscordLogin extends BaseThirdPartyLogin {

    /**
     * Captured from SdkContext at construction, so a provider created before the game id is set
     * keeps the earlier value.
     */
    private String appKey = SdkContext.getInstance().getGameId();

    @Override
    public void login(Activity context, boolean removeAccount) {
        if (null == context || context.isFinishing()) {
            resultCallback.onFailed(-4, "");
        } else {
            new LoginProxyActivity.LoginLauncher().launch(
                    context, appKey, LoginPlatform.DISCORD, action, new ResultCallback() {

                        @Override
                        public void onFailure(String errorMsg) {
                            resultCallback.onFailed(-2, errorMsg);
                        }

                        @Override
                        public void onSuccess(String authToken) {
                            // Guards against both a null token and an empty string from the proxy.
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
        return LoginPlatform.DISCORD;
    }

    @Override
    public void silentLogin(Activity context) {
        // There is no local session, so a silent login succeeds immediately with all-null values.
        resultCallback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String deviceId, String authToken) {
        ArrayList<NameValue> params = new ArrayList<>();
        if (!TextUtils.isEmpty(authToken)) {
            params.add(new NameValuePair("login_code", authToken));
        }
        // The numeric code becomes decimal text by concatenation with an empty string.
        params.add(new NameValuePair("account_type", "" + LoginPlatform.DISCORD.getCode()));
        return params;
    }
}
