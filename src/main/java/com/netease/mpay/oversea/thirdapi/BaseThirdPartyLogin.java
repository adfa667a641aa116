/*
 * Base class for one platform's sign-in provider. A subclass supplies getAuthType and the
 * two-argument login, and reports its SDK's answer to resultCallback. The anonymous callback that
 * createCallback builds records the request, cancel, failure or success with OverseaTracker under
 * the action's scene, then forwards the answer to the caller's ThirdPartyLoginCallback. Callers
 * call initialize first and then the three-argument login, which must run before any answer
 * arrives because it sets both callbacks. The other hooks default to no-ops or fixed answers.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.ThirdPartyLoginCallback;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.OverseaTracker;
import com.netease.mpay.oversea.ResultCallback2;
import com.netease.mpay.oversea.SyncApiAuthCallback;

import java.util.ArrayList;
import java.util.Set;

/**
 * One third-party sign-in. A provider reports its SDK's answer to resultCallback; the callback
 * that createCallback builds tracks it and hands it on to the caller's ThirdPartyLoginCallback.
 */
public abstract class BaseThirdPartyLogin {

    /**
     * Rebuilt by every three-argument login and null until the first one, so a provider can only
     * answer after that call.
     */
    protected ResultCallback2 resultCallback;
    protected ThirdPartyLoginCallback loginCallback;
    /**
     * Set by initialize; its scene labels every tracker event, and a null action gives a null
     * scene.
     */
    protected ActionType action;

    /**
     * Stores only the action and returns this, so a caller can chain login on it, as
     * LoginFlowHandler.start does.
     */
    public BaseThirdPartyLogin initialize(Activity activity, ActionType action) {
        this.action = action;
        return this;
    }

    public abstract LoginPlatform getAuthType();

    /**
     * Starts the SDK or its screen and later answers through resultCallback. silence comes
     * straight from the caller, and the Kakao, Naver and TikTok providers do not read it.
     */
    public abstract void login(Activity activity, boolean silence);

    /**
     * The order matters: the caller's callback and a fresh tracking callback are set before
     * onStart records the request and before the provider starts. That way even an answer given
     * synchronously inside login reaches this caller.
     */
    public void login(Activity activity, boolean silence, ThirdPartyLoginCallback callback) {
        loginCallback = callback;
        resultCallback = createCallback();
        resultCallback.onStart();
        login(activity, silence);
    }

    /**
     * Calls the two-argument login directly, so no callback is rebuilt and answers go to whatever
     * resultCallback the last three-argument login left.
     */
    public void silentLogin(Activity activity) {
        login(activity, true);
    }

    /** The parameters that the account server's login for this platform takes. */
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String token) {
        // The default list is empty. Providers add the token under the name their server login
        // takes: access_token for Kakao and Naver, code for TikTok.
        return new ArrayList<NameValue>();
    }

    /** Answers 304 (no check possible) unless the platform's SDK can check its session. */
    public void checkApiAuth(Activity activity, String uid, CheckApiAuthCallback callback) {
        callback.isAuthValid(304, false);
    }

    /** Answers 205 (no provider) unless the platform's SDK can hand out its credentials. */
    public void syncApiAuth(Activity activity, String uid, SyncApiAuthCallback callback) {
        callback.onFailure(205);
    }

    /** Ends the SDK's own session, then runs done. */
    public void resetSession(Activity activity, Runnable done) {
        // There is no session to end by default, so done runs at once; a null done is skipped.
        if (done != null) {
            done.run();
        }
    }

    public void prepareLogin(Activity activity, Runnable done) {
        // Nothing to prepare by default: done runs at once, and a null done is skipped.
        if (done != null) {
            done.run();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void setActivity(Activity activity) {
    }

    public boolean isInstalled(Activity activity) {
        // The default is true, so callers treat the platform as available.
        return true;
    }

    public void onCancel(Activity activity) {
    }

    public void abortLogin(Activity activity) {
    }

    /**
     * Each method reads loginCallback and action when it fires, not when the callback is built, so
     * a later initialize changes the scene of answers still pending.
     */
    protected ResultCallback2 createCallback() {
        return new ResultCallback2() {
            @Override
            public void onStart() {
                OverseaTracker.getInstance().logThirdAppRequest(scene(), getAuthType());
            }

            @Override
            public void onCancel() {
                // A cancel is recorded as a failure with no code and the reason cancel. The caller
                // gets LOGIN_CANCEL with code -1 and no message.
                OverseaTracker.getInstance().logThirdAppFail(scene(), getAuthType(), null, "cancel");
                if (loginCallback != null) {
                    loginCallback.onError(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_CANCEL));
                }
            }

            @Override
            public void onFailed(int code, String reason) {
                // -4 (no usable activity or SDK) is an error of the app, the others failures of the sign-in
                if (code != -4) {
                    OverseaTracker.getInstance().logThirdAppFail(scene(), getAuthType(), code, reason);
                } else {
                    OverseaTracker.getInstance().logThirdAppError(scene(), getAuthType(), code, reason);
                }
                if (loginCallback != null) {
                    // Code and reason both pass through. For example, onFailed(-4, r) is recorded
                    // as an error but still reaches the caller as LOGIN_FAILED with errorCode -4
                    // and message r.
                    loginCallback.onError(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_FAILED, code).setErrorMessage(reason));
                }
            }

            @Override
            public void onSuccess(String uid, String token, Set permissions) {
                Logger2.log("Api Login Success:" + uid);
                OverseaTracker.getInstance().logThirdAppSuccess(scene(), getAuthType());
                if (loginCallback != null) {
                    loginCallback.onSuccess(uid, token, permissions);
                }
            }
        };
    }

    private String scene() {
        // A null action gives a null scene instead of throwing, so a provider that answers before
        // initialize is still recorded.
        return action == null ? null : action.scene;
    }
}
