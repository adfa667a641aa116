/*
 * Logs in with an account id and token for the given action type. The request also carries the
 * SDK's current channel and the context's device store, and runs through the request executor
 * under the game id taken at construction.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class AccountLoginTask3 extends LoginTask3 {
    private String accountId;
    private String accountToken;
    private ActionType loginType;

    public AccountLoginTask3(Activity activity, ActionType actionType, String accountId, String accountToken, RequestCallback callback) {
        super(activity, SdkContext.getInstance().getGameId(), null, callback);
        // A failed request is not retried for this login.
        this.retryOnError = false;
        this.accountId = accountId;
        this.accountToken = accountToken;
        this.loginType = actionType;
    }


    @Override
    protected ActionResult doRequest(final RequestContext context) throws ActionException {
        return (ActionResult) new RequestExecutor(activity, appId, context).execute(new AccountLoginRequest(this.loginType, this.accountId, this.accountToken, SdkContext.getInstance().getChannel(), context.deviceStore));
    }
}
