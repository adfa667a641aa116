/*
 * Asks the server for a guest migration code for an account and password, identifying the device
 * by its user id. LoginTask3 calls doRequest, and the constructor attaches the shared progress
 * dialog as the task's progress callback.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class GuestCodeTask extends LoginTask3 {
    String account;
    String password;
    public GuestCodeTask(Activity activity, String appId, String deviceToken, String account, String password, RequestCallback callback) {
        super(activity, appId, deviceToken, callback);
        this.setProgressCallback(ProgressDialogManager.getInstance().getDialog(activity));
        this.account = account;
        this.password = password;
    }

    @Override
    protected StringResult doRequest(RequestContext ctx) throws ActionException {

        // The result is the StringResult from GuestMigrateCodeRequest, which holds the returned
        // migrate_code.
        return (StringResult) new RequestExecutor(activity, appId, ctx).execute(new GuestMigrateCodeRequest(ctx.fetchDevice().userId,
                account, password));
    }

}
