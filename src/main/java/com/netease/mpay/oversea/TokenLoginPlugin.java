/*
 * Login plugin for the TOKEN platform that reuses the stored current login instead of contacting a
 * third party. Both login and silentLogin load that record for the current game and report success
 * at once with no values. buildLoginItems then sends its user id and token, plus the account type
 * unless it is UNKNOWN.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;

import java.util.ArrayList;

public class TokenLoginPlugin extends BaseThirdPartyLogin {
    protected LoginInfo session;

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.TOKEN;
    }

    @Override
    public void silentLogin(final Activity context) {
        this.session = new AccountInfoRequest(context, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
        resultCallback.onSuccess(null, null, null);
    }

    @Override
    public void login(Activity context, boolean auto_gen) {
        this.session = new AccountInfoRequest(context, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
        resultCallback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String accessToken, String openid) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        // With no stored login, the request carries no items.
        if (this.session == null) return params;
        params.add(new NameValuePair("user_id", this.session.uid));
        params.add(new NameValuePair("token", this.session.token));
        if (this.session.type != LoginPlatform.UNKNOWN)
            params.add(new NameValuePair("account_type", "" + this.session.type.getCode()));
        return params;
    }


}
