/*
 * Runs the quick-login step with a progress dialog. It takes the device id from the request
 * context, sends the bind token in a MigrateGuidanceQuest and returns the reply as a
 * BooleanResult.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class QuickLoginTask extends LoginTask3 {
    private String bindToken;

    public QuickLoginTask(Activity activity, String appId, String cpLogHost, String bindToken, RequestCallback callback) {
        super(activity, appId, cpLogHost, callback);

        setProgressCallback(ProgressDialogManager.getInstance().getDialog(activity));

        this.bindToken = bindToken;
    }

    @Override
    protected BooleanResult doRequest(RequestContext ctx) throws ActionException {
        String deviceId = ctx.fetchDevice().userId;

        BooleanResult ret = (BooleanResult) new RequestExecutor(activity, appId, ctx)
                .execute(new MigrateGuidanceQuest(deviceId, bindToken));

        return ret;
    }
}
