/*
 * Completes a link-restore login after the platform step returns an auth code. It reads the stored
 * link account and sends the code in a LoginTask2 request, along with the account's login type
 * code and its first option as the user id. The outcome goes out through the shared result
 * handler. Success becomes a success event flagged as a link restore that carries the channel tag.
 * An expired login turns auto-login off, and every other failure, including a missing account or
 * one with no options, becomes a restore-failed event sent with the caller's callback.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.LoginCallback;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.AuthInfo;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.NameValuePair;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.LoginTask2;
import com.netease.mpay.oversea.LinkAccount;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.PageNavigator;
import com.netease.mpay.oversea.LinkAccountManager;
import com.netease.mpay.oversea.thirdapi.ThirdPartyLoginError;

import java.util.ArrayList;

public class LinkRestoreHandler extends LoginFlowHandler {

    /**
     * Passes LINK_RESTORE_ACCOUNT_PGS to the base flow, the same platform later given to
     * AuthInfo.create.
     */
    public LinkRestoreHandler(Activity activity, PageNavigator navigator, TransmissionData.LoginData loginData, LoginResultHandler resultHandler) {
        super(activity, navigator, LoginPlatform.LINK_RESTORE_ACCOUNT_PGS, loginData, resultHandler);
    }

    @Override
    protected void onApiLoginSuccess(String message, String label) {
        // label holds the auth code that is sent as auth_code; message is not used here.
        LinkAccount account = LinkAccountManager.getInstance().getAccount();
        // The first option is read as the user id below, so an absent account or an empty option
        // list ends the flow with error 10010 before any request is built.
        if (account == null || account.options.isEmpty()) {
            resultHandler.finishWithResult(new LoginResultHandler.RestoreFailedEvent(loginData.webType, new ErrorInfo(10010, "")), loginData.getCallback());
            return;
        }
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("auth_code", label));
        params.add(new NameValuePair("alias_type", String.valueOf(account.loginType.getCode())));
        // The cast requires the first option to be a String; any other type throws
        // ClassCastException here.
        params.add(new NameValuePair("user_id", (String) account.options.get(0)));

        // AuthInfo is built for the same platform and user id as the params list, with the web
        // type taken from loginData.
        LoginTask2 loginTask = new LoginTask2(activity, SdkContext.getInstance().getGameId(), AuthInfo.create(LoginPlatform.LINK_RESTORE_ACCOUNT_PGS, null, null, null,
                (String) account.options.get(0), true, loginData.webType, params), false,
                new LoginCallback() {
            @Override
            public void onSuccess(String urs, LoginInfo2 loginInfo, boolean isLoginWithInstant) {
                LoginResultHandler.LoginSuccessEvent successEvent = new LoginResultHandler.LoginSuccessEvent(loginData.webType, urs, loginInfo);
                // These two fields let the event's receiver tell this restore apart from an
                // ordinary login and read the channel tag.
                successEvent.linkRestore = true;
                successEvent.extraMessage = loginInfo.channelTag;

                resultHandler.finishWithResult(successEvent, loginData.getCallback());
            }

            @Override
            public void onLoginExpired(ErrorInfo errorInfo) {
                // Auto-login is switched off first, so the stored flag is already false when the
                // caller hears of the failure.
                SdkContext.getUserStore().autoLoginEnabled.set(false);
                // An empty server message is replaced by the localized login-expired text, so this
                // failure event carries readable text.
                if (TextUtils.isEmpty(errorInfo.message)) {
                    errorInfo.message = PluginHelper.getString(appContext, R.string.netease_mpay_oversea__login_expired);
                }
                resultHandler.finishWithResult(new LoginResultHandler.RestoreFailedEvent(loginData.webType, errorInfo), loginData.getCallback());
            }

            @Override
            public void onFailure(int taskCode, ErrorInfo errorInfo) {
                resultHandler.finishWithResult(new LoginResultHandler.RestoreFailedEvent(loginData.webType, errorInfo), loginData.getCallback());
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                resultHandler.finishWithResult(new LoginResultHandler.RestoreFailedEvent(loginData.webType, errorInfo), loginData.getCallback());
            }
        });
        // Only the four callbacks above report a result; this method reports nothing itself once
        // the task is started.
        loginTask.execute();
    }

    @Override
    public ErrorInfo toErrorInfo(ThirdPartyLoginError error) {
        // Every third-party error maps to a blank ErrorInfo, whatever the error holds.
        return new ErrorInfo();
    }
}
