/*
 * Clears the device status of the stored current login, saves it, then sends its uid and token
 * with the context device's user id as a trust-login request, returning the string result.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class AccountMigrateTask extends LoginTask3 {

    public AccountMigrateTask(Activity activity, RequestCallback callback) {
        super(activity, SdkContext.getInstance().getGameId(), null, callback);
    }

    @Override
    protected StringResult doRequest(RequestContext ctx) throws ActionException {
        LoginInfo loginInfo2 = new AccountInfoRequest(this.activity, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
        if (loginInfo2 == null) {
            // With no stored login, fails with code 10001 before anything is saved or sent.
            throw new ActionException(new ErrorInfo(10001, null));
        }
        loginInfo2.deviceStatus = 0;

        // Saved before the request, so the zeroed status persists even if the trust-login call
        // throws.
        new AccountInfoRequest(this.activity, SdkContext.getInstance().getGameId()).getLoginStore().save(loginInfo2);

        StringResult result = (StringResult) new RequestExecutor(this.activity, this.appId, ctx)
                .execute(new TrustLoginRequest(ctx.fetchDevice().userId,
                        loginInfo2.uid, loginInfo2.token));
        return result;
    }
}
