package com.netease.mpay.oversea;

import android.app.Activity;

/**
 * Task that asks the server to send a code to an email (SendCodeRequest), with the op type chosen
 * by the builder methods.
 */
public class ModeLoginTask extends LoginTask3 {
    private String loginMethod;
    private boolean silent;
    private ActionType scene;

    private int mode;
    private String secret;
    private String account;

    /**
     * The gameId argument is actually the login method; the app id always comes from SdkContext.
     */
    public ModeLoginTask(Activity activity, String gameId, ActionType scene, boolean silent, RequestCallback callback) {
        super(activity, SdkContext.getInstance().getGameId(), "", callback);
        this.loginMethod = gameId;
        this.scene = scene;
        this.silent = silent;
    }

    /**
     * The password goes into account and the account into secret; SendCodeRequest receives secret
     * as the user id and account as the token.
     */
    public ModeLoginTask withCredentials(String account, String password) {
        this.mode = UpdatePasswordRequest.getOpTypeVerify();
        this.secret = account;
        this.account = password;
        return this;
    }

    @Override
    protected StringResult doRequest(RequestContext context) throws ActionException {
        String deviceId = context.fetchDevice().userId;
        // Retry is allowed only for silent requests.
        context.allowRetry = silent;
        return (StringResult) new RequestExecutor(activity, appId, context).execute(
                new SendCodeRequest(mode, loginMethod, deviceId, secret, account)
        );
    }

    public ModeLoginTask useDefaultMode() {
        this.mode = UpdatePasswordRequest.getOpTypeReset();
        return this;
    }

    public ModeLoginTask useAlternateMode() {
        this.mode = UpdatePasswordRequest.getOpTypeBind();
        return this;
    }
}
