/*
 * Runs as a LoginTask3 with no third constructor argument. doRequest sends one LoginCodeRequest,
 * built from the device's userId, the platform and the scene, through a new RequestExecutor and
 * casts the result to AccountCredential.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

/**
 * Asks the account server for a login code and the page where the user signs in with a platform
 * (Apple, Discord, Epic, Xbox ...); the callback gets it as an AccountCredential (name: the code,
 * value: the page's URL).
 */
public class LoginFlow extends LoginTask3 {
    private final LoginPlatform platform;
    private final ActionType scene;

    public LoginFlow(Activity activity, String gameId, LoginPlatform platform, ActionType scene, RequestCallback callback) {
        super(activity, gameId, null, callback);
        this.platform = platform;
        this.scene = scene;
    }

    @Override
    protected AccountCredential doRequest(RequestContext context) throws ActionException {
        RequestExecutor executor = new RequestExecutor(activity, appId, context);
        return (AccountCredential) executor.execute(new LoginCodeRequest(context.fetchDevice().userId, platform, scene));
    }
}
