/*
 * Sends an UpdatePasswordRequest under the game's app id with the given password and account, and
 * returns the reply as a StringResult. The op type is chosen by calling useResetMode or
 * useVerifyMode before the task runs. If neither is called, opType stays 0 and op_type is sent as
 * "0".
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class UpdatePasswordTask extends LoginTask3 {
    private String password;
    private String account;
    private int opType;
    private ActionType scene;

    public UpdatePasswordTask(Activity activity, String password, String account, ActionType scene, RequestCallback callback) {
        super(activity, SdkContext.getInstance().getGameId(), "", callback);

        this.password = password;
        this.account = account;
        this.scene = scene;
    }

    @Override
    protected StringResult doRequest(RequestContext ctx) throws ActionException {
        String deviceId = ctx.fetchDevice().userId;

        // account is passed in the request's ticket position, so it goes out as the ticket field.
        StringResult result = (StringResult) new RequestExecutor(activity, appId, ctx).execute(new UpdatePasswordRequest(deviceId, password, account, opType, scene));

        return result;
    }

    public UpdatePasswordTask useResetMode() {
        opType = UpdatePasswordRequest.getOpTypeVerify();
        return this;
    }

    public UpdatePasswordTask useVerifyMode() {
        opType = UpdatePasswordRequest.getOpTypeBind();
        return this;
    }
}
