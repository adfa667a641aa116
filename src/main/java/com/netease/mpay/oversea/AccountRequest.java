/*
 * Login task that takes its login name from the request context's device user id, then sends a
 * MigrateAccountRequest through a RequestExecutor and returns its result as the login info.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class AccountRequest extends LoginTask2 {
    public AccountRequest(Activity activity, AuthInfo authInfo, LoginCallback loginCallback) {
        super(activity, SdkContext.getInstance().getGameId(), authInfo, false, loginCallback);
    }

    @Override
    protected LoginInfo2 requestLogin(LoginTask3.RequestContext requestContext) throws ActionException {
        // Set before the request is built, because the request is created with this name.
        this.loginName = requestContext.fetchDevice().userId;
        return (LoginInfo2) new RequestExecutor(this.activity, this.appId, requestContext).execute(new MigrateAccountRequest(this.loginName, null, this.request));
    }
}
