/*
 * Runs a KidProtectConfigRequest through RequestExecutor inside LoginTask3. The request carries
 * the scene, the device's user id and the account's user id and token. The answer is written into
 * the user store before doRequest returns it, so the store already holds the new settings when the
 * result travels on.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

/**
 * Loads the kid-protection settings (regions, age limits, default birthday, pay limit) for the
 * given user and keeps them in the user store, where the age pages read them.
 */
public class AgeStageTask extends LoginTask3 {
    private ActionType scene;
    private String userId;
    private String token;

    public AgeStageTask(Activity activity, ActionType scene, String userId, String token, RequestCallback callback) {
        super(activity, SdkContext.getInstance().getGameId(), null, callback);
        this.retryOnError = false;
        this.scene = scene;
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected LoginRequestParams doRequest(RequestContext context) throws ActionException {
        LoginRequestParams config = (LoginRequestParams) new RequestExecutor(activity, appId, context)
                .execute(new KidProtectConfigRequest(scene, context.fetchDevice().userId, userId, token));
        SdkContext.getUserStore().setUserInfo(config);
        return config;
    }
}
