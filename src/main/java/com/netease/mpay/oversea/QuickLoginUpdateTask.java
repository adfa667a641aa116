/*
 * Sends the new quick-login flag for the given account and token. Only after the server call
 * returns does it read the stored current login and save it again with the same flag.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

/**
 * Updates the quick-login setting on the server, then mirrors inheritLogin into the stored current
 * login.
 */
public class QuickLoginUpdateTask extends LoginTask3 {

    boolean inheritLogin;
    String account;
    String token;

    public QuickLoginUpdateTask(Activity activity, String gameId, String sdkUid, String gameToken, boolean inheritLogin, RequestCallback callback) {
        super(activity, gameId, sdkUid, callback);
        this.inheritLogin = inheritLogin;
        account = sdkUid;
        token = gameToken;
    }

    @Override
    protected StringResult doRequest(RequestContext ctx) throws ActionException {
        // If this request throws, the local login is never touched.
        StringResult loginInfo = (StringResult) new RequestExecutor(activity, appId, ctx).execute(new QuickLoginUpdateRequest(ctx.fetchDevice().userId, account, token, inheritLogin));
        LoginInfo loginFunc;
        loginFunc = new AccountInfoRequest(activity, appId).getLoginStore().getCurrentLogin();
        // Without a stored current login there is nothing to update, so the task fails with 10001.
        if (loginFunc == null) {
            // This failure comes after the server call, so the server may already hold the new
            // flag.
            throw new ActionException(new ErrorInfo(10001, null));
        }
        loginFunc.quickLoginEnable = inheritLogin;
        ctx.deviceStore.getLoginStore().save(loginFunc);
        // The server's result is returned, not the saved login.
        return loginInfo;
    }
}
