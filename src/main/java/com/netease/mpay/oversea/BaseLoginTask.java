/*
 * Turns RequestCallback's two-argument onError into three hooks that subclasses override. Every
 * hook is empty by default, so a subclass overrides only the outcomes it handles. The numeric code
 * alone, through ServerErrorException.isUserLogout, decides which failure hook runs.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

/**
 * A task callback that sorts failures: a code that logged the user out ends in onFailure, any
 * other in onError. onLoginSuccess is told when the server answered for another account than the
 * stored one.
 */
public abstract class BaseLoginTask implements RequestCallback<Object> {
    protected final Activity activity;
    protected final String gameId;
    protected final ActionType actionType;

    public BaseLoginTask(Activity activity, String gameId, ActionType actionType) {
        this.activity = activity;
        this.gameId = gameId;
        this.actionType = actionType;
    }

    public void onLoginSuccess(String uid, LoginInfo2 loginInfo) {
    }

    public void onFailure(ErrorInfo error) {
    }

    public void onError(ErrorInfo error) {
    }

    @Override
    public void onError(int code, ErrorInfo error) {
        // The same ErrorInfo reaches either hook unchanged; only the code chooses between them.
        if (ServerErrorException.isUserLogout(code)) {
            onFailure(error);
        } else {
            onError(error);
        }
    }
}
