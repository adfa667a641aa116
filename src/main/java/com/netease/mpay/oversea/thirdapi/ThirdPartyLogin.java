/*
 * Generic web-based provider that createProvider returns when a platform is set up for web login.
 * It launches LoginProxyActivity for the stored platform and turns the result into resultCallback
 * codes: -4 for an unusable activity, -2 for a proxy failure, -3 for an empty token, otherwise
 * success with the token. buildLoginItems then turns the token into login parameters. It adds a
 * bind ticket from the account store when the current action is BIND_WITH_TICKET.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.LoginProxyActivity;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.ResultCallback;
import com.netease.mpay.oversea.SdkContext;

import java.util.ArrayList;
import java.util.HashSet;

public class ThirdPartyLogin extends BaseThirdPartyLogin {

    private String appKey = SdkContext.getInstance().getGameId();
    /**
     * Set only by the constructor, and it chooses the proxy flow, getAuthType's answer and the
     * account_type code. buildLoginItems dereferences it, so a null value throws there.
     */
    private LoginPlatform authType;

    public ThirdPartyLogin(LoginPlatform authType) {
        this.authType = authType;
    }

    @Override
    public void login(Activity context, boolean removeAccount) {
        if (null == context || context.isFinishing()) {
            resultCallback.onFailed(-4, "");
        } else {
            new LoginProxyActivity.LoginLauncher().launch(
                    context, appKey, authType, action, new ResultCallback() {

                        @Override
                        public void onFailure(String errorMsg) {
                            resultCallback.onFailed(-2, errorMsg);
                        }

                        @Override
                        public void onSuccess(String authToken) {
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
        return authType;
    }

    @Override
    public void silentLogin(Activity context) {
        // This class caches nothing, so a silent login reports success at once with null values; a
        // token only ever comes from login.
        resultCallback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String deviceId, String authToken) {
        ArrayList<NameValue> params = new ArrayList<>();
        if (!TextUtils.isEmpty(authToken)) {
            params.add(new NameValuePair("login_code", authToken));
        }
        params.add(new NameValuePair("account_type", "" + authType.getCode()));
        // The ticket is read on every call, even when it will not be added.
        String token = SdkContext.getUserStore().getAccountStore().getBindTicket();
        // Both conditions are needed: the action must be BIND_WITH_TICKET and the stored ticket
        // non-empty, otherwise the parameters match a plain login. A bind with a stored ticket and
        // a token yields login_code, account_type and bind_ticket, in that order.
        if (ActionType.BIND_WITH_TICKET == action && !TextUtils.isEmpty(token)) {
            params.add(new NameValuePair("bind_ticket", token));
        }
        return params;
    }
}
