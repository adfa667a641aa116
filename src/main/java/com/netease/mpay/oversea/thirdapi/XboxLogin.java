/*
 * Implements Xbox login by launching LoginProxyActivity's launcher with the game ID, platform and
 * action. Its string result becomes a login code passed to resultCallback, or a negative error.
 * buildLoginItems sends that code as login_code together with the Xbox account type, and
 * silentLogin restores nothing and reports all-null success.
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

public class XboxLogin extends BaseThirdPartyLogin {

    @Override
    public void login(Activity activity, boolean inactiveIfNeeded) {
        // A missing or finishing activity fails with -4 before anything is launched.
        if (activity == null || activity.isFinishing()) {
            resultCallback.onFailed(-4, "");
            return;
        }
        new LoginProxyActivity.LoginLauncher().launch(
                activity,
                SdkContext.getInstance().getGameId(),
                LoginPlatform.XBOX,
                action,
                new ResultCallback() {
                    @Override
                    public void onFailure(String errorMsg) {
                        // Every launcher failure maps to -2 and keeps its message.
                        resultCallback.onFailed(-2,errorMsg);
                    }

                    @Override
                    public void onSuccess(String loginCode) {
                        // An empty code becomes -3; success passes no user id, the code in the
                        // token slot and an empty permission set.
                        if(TextUtils.isEmpty(loginCode)){
                            resultCallback.onFailed(-3, "Token is null");
                        } else {
                            resultCallback.onSuccess(null,loginCode,new HashSet<String>());
                        }
                    }
                });

    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.XBOX;
    }

    @Override
    public void silentLogin(Activity activity) {
        resultCallback.onSuccess(null, null, null);
    }


    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String id, String loginCode) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();

        if (!TextUtils.isEmpty(loginCode)) {
            params.add(new NameValuePair("login_code", loginCode));
        }


        // account_type is always sent, even without a login code.
        params.add(new NameValuePair("account_type", "" + LoginPlatform.XBOX.getCode()));
        return params;
    }
}
