package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.view.MotionEvent;

import com.netease.mpay.oversea.SecureBundle;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.LoginCallback;
import com.netease.mpay.oversea.SdkManager;
import com.netease.mpay.oversea.AuthInfo;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.LoginInfoEvent;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.LoginTask2;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.Invoker;
import com.netease.mpay.oversea.Event;
import com.netease.mpay.oversea.LoginPageFragment;
import com.netease.mpay.oversea.PageNavigator;
import com.netease.mpay.oversea.EventHub;
import com.netease.mpay.oversea.PlatformLoginInfo;
import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.ClientEvent;
import com.netease.mpay.oversea.thirdapi.ApiThirdPartyLogin;
import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.thirdapi.ThirdPartyLogin;

/**
 * Flow for API-based platform logins that also acts as an event receiver for platform login
 * results.
 */
public class ApiLoginHandler extends LoginFlowHandler {

    private String scene;

    public ApiLoginHandler(Activity activity, PageNavigator navigator, TransmissionData.LoginData loginData, LoginResultHandler resultHandler) {
        super(activity, navigator, loginData.loginPlatform, loginData, resultHandler);

        // Falls back to an empty scene when the navigator has no params.
        this.scene = navigator.getParams() != null ? navigator.getParams().scene : "";
        // Registering in the constructor lets matches and handleEvent receive navigator events
        // from the start.
        this.navigator.register(this);
    }

    @Override
    public boolean matches(Object sender, Event event) {
        return handleEvent((Invoker)sender, event);
    }

    @Override
    protected BaseThirdPartyLogin createThirdApi() {
        // Platforms configured for web login use the plain ThirdPartyLogin instead of the API
        // variant.
        if (SdkManager.getState().isWebLogin(platform)) {
            return new ThirdPartyLogin(platform);
        }
        return new ApiThirdPartyLogin(navigator, platform, scene, requestData);
    }

    @Override
    protected ClientEvent createReceiver(Activity activity) {
        return EventHub.get(activity).subscribe(this);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when the current page is a LoginPageFragment that handles it
        // itself.
        return navigator != null && navigator.getCurrentPage() != null && navigator.getCurrentPage() instanceof LoginPageFragment && ((LoginPageFragment)navigator.getCurrentPage()).onBackPressed();
    }

    @Override
    public boolean handleEvent(Invoker receiver, Event event) {
        if (event instanceof PlatformLoginInfo) {
            PlatformLoginInfo platformLoginInfo = (PlatformLoginInfo) event;
            // Only NT_PASSPORT platform results are accepted; other platforms are left to other
            // receivers.
            if (platformLoginInfo.platform != LoginPlatform.NT_PASSPORT) {
                return false;
            }
            // The callback is created lazily, so events arriving before the flow starts still have
            // a callback.
            if (loginCallback == null) {
                loginCallback = createLoginCallback();
            }
            onApiLoginSuccess(platformLoginInfo.userId, platformLoginInfo.accessToken);
            return true;
        } else if (event instanceof LoginInfoEvent) {
            // Uses the stored current account's userId as the urs, so that account must already
            // exist; the login is marked instant when the state is GUEST.
            SecureBundle localSecureBundle = new AccountInfoRequest(appContext, SdkManager.getInstance().getGameId()).getAccountStore().getCurrent();
            LoginInfo2 loginInfo = ((LoginInfoEvent)event).loginData;
            if (loginCallback == null) {
                loginCallback = createLoginCallback();
            }
            loginCallback.onSuccess(localSecureBundle.userId, loginInfo, LoginPlatform.GUEST == loginInfo.state);
            return true;
        }
        return false;
    }

    @Override
    protected void onApiLoginSuccess(String message, String label) {
        Logger2.log("Event:dealApiLoginSuccess: state:" + loginCallback + ", state:" + loginCallback);
        // Binding needs a live session: the current uid and token are sent with the new platform
        // credential. Without a session the base login runs instead.
        if (requestData.webType == ActionType.API_BIND && this.loginInfo != null &&  !this.loginInfo.hasLogout) {
            Logger2.log("Event:API_BIND");
            String uid = this.loginInfo.uid;
            String token = this.loginInfo.token;
            // uid is used both as the account and as the AuthInfo identity; the message and label
            // are also stored on authInfo.
            authInfo = AuthInfo.create(platform, label, uid, token, uid, true, requestData.webType,
                    loginData.getParams(appContext, message, label));
            authInfo.message = message;
            authInfo.label = label;

            new LoginTask2(appContext, SdkManager.getInstance().getGameId(), authInfo, false,
                    new LoginCallback() {
                        // Results are relayed unchanged to the flow's own callback, so bind
                        // outcomes take the normal login result path.
                        @Override
                        public void onSuccess(String urs, LoginInfo2 loginInfo, boolean isLoginWithInstant) {
                            loginCallback.onSuccess(urs, loginInfo, isLoginWithInstant);
                        }

                        @Override
                        public void onLoginExpired(ErrorInfo errorInfo) {
                            loginCallback.onLoginExpired(errorInfo);
                        }

                        @Override
                        public void onError(int taskCode, ErrorInfo errorInfo) {
                            loginCallback.onError(taskCode, errorInfo);
                        }

                        @Override
                        public void onFailure(ErrorInfo errorInfo) {
                            loginCallback.onFailure(errorInfo);
                        }
                    }).execute();
        } else {
            Logger2.log("Event:parent dealApiLoginSuccess");
            super.onApiLoginSuccess(message, label);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Assumes every non-null current page is a LoginPageFragment; any other page type throws
        // ClassCastException here.
        if (navigator != null && navigator.getCurrentPage() != null) {
            ((LoginPageFragment)navigator.getCurrentPage()).onTouchEvent(event);
        }
    }
}
