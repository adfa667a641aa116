/*
 * Drives a login that runs a LoginTask2 built from the third-party client id and secret. A shared
 * ProgressDialogManager dialog is obtained when login starts. It is dismissed on pause, restart,
 * destroy, a login error, a handled action, and each delivered outcome. login picks the uid, user
 * id and token from either the stored quick-login record or the current loginInfo, then
 * startBrowserLogin runs the task. Failures with code 4013 or 1000 are retried on the main thread
 * after retryDelay, behind a confirm dialog whose listener can cancel further retries. Any other
 * outcome is relayed to loginCallback.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.AlertType;
import com.netease.mpay.oversea.AuthInfo;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.AccountRecord;
import com.netease.mpay.oversea.LoginCallback;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.LoginTask2;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.PageNavigator;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.ProgressDialogManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.thirdapi.ThirdPartyLoginError;
import com.netease.mpay.oversea.thirdapi.ThirdPartyLogin;
import com.netease.mpay.oversea.widget.ConfirmDialog;

public class WebLoginHandler extends LoginFlowHandler {
    /**
     * Number of retries scheduled so far in the current attempt.
     */
    private int retryCount = 0;
    /**
     * Set by the confirm dialog's listener. It stops further retries and, on final failure, marks
     * the error NO_ALERTER.
     */
    private boolean cancelled = false;
    private int retryDelay = 1000;
    private int requestTimeout = 2000;

    public WebLoginHandler(Activity activity, PageNavigator navigator, LoginPlatform loginType, TransmissionData.LoginData data, LoginResultHandler resultHandler) {
        super(activity, navigator, loginType, data, resultHandler);
        // Math.max keeps both values at or above their defaults. For example, a stored delay of
        // 500 or 0 yields 1000, while 3000 stays 3000; the timeout floor works the same way with
        // 2000.
        retryDelay = Math.max(1000, SdkContext.getUserStore().getRetryDelay());
        requestTimeout = Math.max(2000, SdkContext.getUserStore().getRequestTimeout());
    }

    /**
     * Called on the expired, final-failure and error paths but not on success, so the next attempt
     * after those starts from zero with no cancel flag.
     */
    private void resetRetry() {
        retryCount = 0;
        cancelled = false;
    }

    @Override
    protected BaseThirdPartyLogin createThirdPartyLogin() {
        return new ThirdPartyLogin(loginType);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        ProgressDialogManager.getInstance().dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressDialogManager.getInstance().dismiss();
    }

    @Override
    protected void onLoginError(ThirdPartyLoginError result) {
        super.onLoginError(result);
        ProgressDialogManager.getInstance().dismiss();
    }

    @Override
    public void handleAction(ActionType actionType, ErrorInfo errInfo) {
        super.handleAction(actionType, errInfo);
        ProgressDialogManager.getInstance().dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        ProgressDialogManager.getInstance().dismiss();
    }

    @Override
    protected void login(final String clientId, final String clientSecret) {
        ProgressDialogManager.getInstance().getDialog(activity);

        // Existing instances from an earlier step are kept; only missing ones are created.
        if (this.thirdPartyLogin == null) {
            this.thirdPartyLogin = createThirdPartyLogin();
        }

        if (loginCallback == null) {
            loginCallback = createLoginCallback();
        }

        String userId = null, token = null;
        String uid;
        if (directLogin) {
            LoginPlatform authType = thirdPartyLogin.getAuthType();
            if (ActionType.isQuickLogin(loginData.webType)) {
                uid = loginData.account;
            } else {
                uid = (loginInfo != null) ? loginInfo.uid : null;
            }

            authInfo = AuthInfo.create(authType, clientSecret, null, null, uid, false, loginData.webType, thirdPartyLogin.buildLoginItems(activity, clientId, clientSecret));
            authInfo.message = clientId;
            authInfo.label = clientSecret;
            Logger2.log("Event:LoginTask state:" + resultHandler + ", this:" + this);
        } else {
            if (hasCachedUser) {
                if (ActionType.isQuickLogin(loginData.webType)) {
                    // For a quick login, the id and token come from the stored record for
                    // loginData.account. A missing record leaves both null.
                    AccountRecord acc = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getRecordStore().getAccount(loginData.account);
                    userId = acc != null ? acc.sdkUid : null;
                    token = acc != null ? acc.sdkToken : null;
                } else {
                    userId = (loginInfo == null) ? null : loginInfo.uid;

                    token = (loginInfo == null) ? null : loginInfo.token;
                }
            }
            LoginPlatform authType = thirdPartyLogin.getAuthType();
            if (ActionType.isQuickLogin(loginData.webType)) {
                uid = loginData.account;
            } else {
                uid = (loginInfo != null) ? loginInfo.uid : null;
            }
            authInfo = AuthInfo.create(authType, clientSecret, userId, token, uid, true, loginData.webType, thirdPartyLogin.buildLoginItems(activity, clientId, clientSecret));
            authInfo.message = clientId;
            authInfo.label = clientSecret;
            Logger2.log("Event:LoginTask state:" + resultHandler + ", this:" + this);
        }
        // startBrowserLogin reads the authInfo field, so every retry reuses the AuthInfo built
        // here.
        startBrowserLogin();
    }

    private void startBrowserLogin() {
        // Each call runs a fresh LoginTask2 with the current authInfo. Retries reach it again
        // through the main-thread handler below.
        new LoginTask2(this.activity, this.gameId, authInfo, false, new LoginCallback() {
            @Override
            public void onSuccess(String loginName, LoginInfo2 loginInfo, boolean authed) {
                WebLoginHandler.this.loginCallback.onSuccess(loginName, loginInfo, authed);

                ProgressDialogManager.getInstance().dismiss();
            }

            @Override
            public void onLoginExpired(ErrorInfo errInfo) {
                resetRetry();
                ProgressDialogManager.getInstance().dismiss();
                WebLoginHandler.this.loginCallback.onLoginExpired(errInfo);
            }

            @Override
            public void onFailure(int code, ErrorInfo errInfo) {
                System.out.println("------>Browser Login<---------");
                // At retry 100 the loop stops and the failure is delivered by the else branch, so at
                // most 100 retries are scheduled.
                if (!cancelled && retryCount < 100 && (code == 4013 || code == 1000)) {
                    if (retryCount >= 100) {
                        cancelled = true;
                    }

                    // Only the first retry swaps the progress dialog for the confirm dialog. For
                    // example, on the first 4013 failure retryCount is 0, so the dialog shows and
                    // retryCount then becomes 1. Later failures skip this block.
                    if (retryCount == 0) {
                        ProgressDialogManager.getInstance().dismiss();
                        String tip = PluginHelper.getString(activity, R.string.netease_mpay_oversea__loging_in);
                        String cancelTip = PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_error_cancel);

                        ConfirmDialog.DialogBuilder.create(activity, tip, cancelTip, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cancelled = true;
                            }
                        }).show();
                    }
                    // Once the listener has set cancelled, this failure ends here. No retry is
                    // posted and loginCallback is not called.
                    if (cancelled) {
                        return;
                    }

                    retryCount++;
                    // Posted on the main looper, so the next task starts on the main thread after
                    // retryDelay. With the 1000 ms floor and 100 retries, the loop runs for at
                    // least about 100 seconds plus task time.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startBrowserLogin();
                        }
                    }, retryDelay);
                } else {
                    // A cancelled run reaches this branch at its next failure, and its error is
                    // marked NO_ALERTER before delivery.
                    if (cancelled) {
                        errInfo.alertType = AlertType.NO_ALERTER;
                    }

                    resetRetry();
                    ProgressDialogManager.getInstance().dismiss();
                    WebLoginHandler.this.loginCallback.onFailure(code, errInfo);
                }
            }

            @Override
            public void onError(ErrorInfo errInfo) {
                resetRetry();
                ProgressDialogManager.getInstance().dismiss();
                WebLoginHandler.this.loginCallback.onError(errInfo);
            }
        }).execute();
    }
}
