/*
 * Runs a login for the current game id that exchanges a ticket for a LoginInfo2 through
 * MigrateAccountRequest. LoginTask2 drives the task and calls requestLogin with the request
 * context; the result goes to the LoginCallback.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class MigrateLoginTask extends LoginTask2 {

    private String ticket;

    public MigrateLoginTask(Activity activity,
                            AuthInfo authInfo,
                            String ticket,
                            LoginCallback callback) {
        super(
                activity,
                SdkContext.getInstance().getGameId(),
                authInfo,
                true,
                callback
        );
        this.ticket = ticket;
    }

    @Override
    protected LoginInfo2 requestLogin(LoginTask3.RequestContext ctx)
            throws ActionException {
        // loginName and request, inherited from LoginTask2, are passed as the request's device id
        // and credentials.
        LoginInfo2 loginInfo = (LoginInfo2) new RequestExecutor(activity, appId, ctx)
                .execute(new MigrateAccountRequest(loginName, ticket, request));

        return loginInfo;
    }
}
