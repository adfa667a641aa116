/*
 * Background login task that sends the device id and the given account ids as an
 * AccountListRequest and returns the parsed AccountInfoList; no user id is passed to the base
 * task.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import java.util.List;

public class AccountListTask extends LoginTask3 {

    private List accountIds;

    public AccountListTask(Activity activity, String gameId, List accountIds, RequestCallback callback) {
        super(activity, gameId, null , callback);
        this.accountIds = accountIds;
    }

    @Override
    protected AccountInfoList doRequest(RequestContext ctx) throws ActionException {
        DeviceInfo config = ctx.fetchDevice();
        AccountListRequest request = new AccountListRequest(config.deviceId, accountIds);
        return new RequestExecutor(activity, appId, ctx).execute(request);
    }

}
