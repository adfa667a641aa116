/*
 * Login task that sets bindRequired, then sends a BindSkipRequest with the login name and request
 * and returns its result as the login info.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class SessionRequest extends LoginTask2 {
    public SessionRequest(Activity activity, String str, AuthInfo authInfo, boolean z, LoginCallback loginCallback) {
        super(activity, str, authInfo, z, loginCallback);
        // Set after super returns, so it replaces whatever the base constructor left.
        this.bindRequired = true;
    }

    @Override
    protected LoginInfo2 requestLogin(LoginTask3.RequestContext requestContext) throws ActionException {
        return (LoginInfo2) new RequestExecutor(this.activity, this.appId, requestContext).execute(new BindSkipRequest(this.loginName, this.request));
    }
}
