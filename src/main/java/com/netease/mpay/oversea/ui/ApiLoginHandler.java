/*
 * Runs a one-shot third-party sign-in for an API caller, reports the account, token and emails
 * back through a SyncApiAuthCallback, and then closes the screen. start packs an ApiLoginData and
 * a channel type into the launching Intent. onCreate unpacks both and picks a provider with
 * createThirdApi. It either fails at once with code 205 or starts the provider's login, which maps
 * any error to code 204. Activity results are forwarded to that provider. The nested FlowHandler
 * is a separate login-flow handler: it registers with a PageNavigator, chooses between a plain
 * third-party login and a passport web login, and turns posted login events into LoginCallback
 * results.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.ActivityNavigator;
import com.netease.mpay.oversea.LoginAvailability;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.NtPassportWebLogin;
import com.netease.mpay.oversea.ThirdPartyLoginCallback;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.thirdapi.FacebookLoginApi;
import com.netease.mpay.oversea.thirdapi.GoogleLoginApi;
import com.netease.mpay.oversea.thirdapi.ThirdPartyLoginError;
import com.netease.mpay.oversea.thirdapi.ThirdPartyLogin;
import com.netease.mpay.oversea.thirdapi.VkIdLogin;
import com.netease.mpay.oversea.thirdapi.VkLogin;

import java.util.Set;
import android.view.MotionEvent;
import com.netease.mpay.oversea.SecureBundle;
import com.netease.mpay.oversea.LoginCallback;
import com.netease.mpay.oversea.AuthInfo;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.LoginInfoEvent;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.LoginTask2;
import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.ActionHandler;
import com.netease.mpay.oversea.BaseResult;
import com.netease.mpay.oversea.PageNavigator;
import com.netease.mpay.oversea.EventHub;
import com.netease.mpay.oversea.PlatformLoginInfo;
import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.ClientEvent;

public class ApiLoginHandler extends LoginHandler {
    /**
     * Taken from the parcelled ApiLoginData in onCreate. It stays null when unpacking fails, so no
     * result is reported, but the screen still finishes.
     */
    private SyncApiAuthCallback callback;
    /**
     * Provider code read from the "channel_type" extra. It is 0 when the extra is absent or
     * unpacking fails before reading it, and createThirdApi maps 0 to no provider.
     */
    private int channelType;
    private BaseThirdPartyLogin thirdPartyLogin;

    public ApiLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * The ApiLoginData is wrapped in a Bundle under "data", and the channel type goes directly
     * under "channel_type". onCreate reads both back by the same keys, so the keys must change
     * together here and there. Request code 31 is handed to ActivityNavigator unchanged.
     */
    public static void start(Activity context, int channelType, TransmissionData.ApiLoginData data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        intent.putExtra("channel_type", channelType);
        ActivityNavigator.startIntent(context, 31, intent);
    }

    /**
     * Maps a LoginPlatform code to a login implementation. Code 0 and any code not listed give
     * null, which onCreate treats as failure. For VK, VkIdLogin is chosen when LoginAvailability
     * reports it present, and VkLogin otherwise.
     */
    public static BaseThirdPartyLogin createThirdApi(int type) {
        if (type == 0) {
            return null;
        } else if (type == LoginPlatform.FACEBOOK.getCode()) {
            return new FacebookLoginApi();
        } else if (type == LoginPlatform.TWITTER.getCode()) {
            return new ThirdPartyLogin(LoginPlatform.TWITTER);
        } else if (type == LoginPlatform.VK.getCode()) {
            if (LoginAvailability.isVkIdPresent()) {
                return new VkIdLogin();
            }
            return new VkLogin();
        } else if (type == LoginPlatform.GOOGLE.getCode()) {
            // Google sign-in and the games SDK both run through GoogleLoginApi, the one Google
            // provider.
            return new GoogleLoginApi();
        }
        return null;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();

        TransmissionData.ApiLoginData data = null;
        // Any exception here is logged and swallowed. If the "data" bundle is missing, channelType
        // keeps its default 0. If only the parcel is null, channelType is set but callback stays
        // null. getCallback removes the entry from ApiLoginData's static map, so this is the one
        // lookup that can succeed.
        try {
            data = intent.getBundleExtra("data").getParcelable("data");
            channelType = intent.getIntExtra("channel_type", 0);
            callback = data.getCallback();
        } catch (Exception e) {
            Logger2.log(e);
        }
        // After a failed unpack, channelType is still 0, so this yields null and the failure
        // branch below runs.
        thirdPartyLogin = createThirdApi(channelType);

        // No provider: report failure code 205 if a caller is waiting, then close the screen. The
        // return keeps login from being called on null.
        if (thirdPartyLogin == null) {
            if (callback != null) {
                callback.onFailure(205);
            }
            this.resultHandler.finish();
            return;
        }

        // Each outcome first reports to the callback when one exists (failure code 204 on error,
        // the provider's account, token and emails on success), then finishes the screen through
        // the result handler.
        thirdPartyLogin.login(activity, false, new ThirdPartyLoginCallback() {
            @Override
            public void onError(ThirdPartyLoginError result) {
                if (callback != null) {
                    callback.onFailure(204);
                }
                ApiLoginHandler.this.resultHandler.finish();
            }

            @Override
            public void onSuccess(String account, String token, Set emails) {
                if (callback != null) {
                    callback.onSuccess(account, token, emails);
                }
                ApiLoginHandler.this.resultHandler.finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to the third-party login, which hands them to its SDK.
        if (thirdPartyLogin != null) {
            thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Login-flow handler for pages reached through the navigator. It routes navigator events
     * through handleEvent, and for an API bind it binds third-party credentials to the account
     * already logged in.
     */
    public static class FlowHandler extends LoginFlowHandler {

        /**
         * Passed to NtPassportWebLogin in createThirdPartyLogin.
         */
        private String scene;

        public FlowHandler(Activity activity, PageNavigator navigator, TransmissionData.LoginData loginData, LoginResultHandler resultHandler) {
            super(activity, navigator, loginData.loginType, loginData, resultHandler);

            // The scene of the login's action; empty when it has none.
            this.scene = loginData.webType != null ? loginData.webType.scene : "";
            // Registered last, after scene is set, so the handler is fully built by the time the
            // navigator holds it.
            this.navigator.register(this);
        }

        @Override
        public boolean matches(Object sender, BaseResult event) {
            // Casts the sender to ActionHandler, so a sender of any other type throws
            // ClassCastException here.
            return handleEvent((ActionHandler)sender, event);
        }

        @Override
        protected BaseThirdPartyLogin createThirdPartyLogin() {
            // When the user store reports web login for this login type, a plain ThirdPartyLogin
            // is used. Otherwise the passport web login is used, which needs the navigator, the
            // scene and the login data.
            if (SdkContext.getUserStore().useWebLogin(loginType)) {
                return new ThirdPartyLogin(loginType);
            }
            return new NtPassportWebLogin(navigator, loginType, scene, loginData);
        }

        @Override
        protected ClientEvent createReceiver(Activity activity) {
            // Unlike the base constructor, which calls EventHub.create, this uses EventHub.get for
            // the activity before registering.
            return EventHub.get(activity).registerReceiver(this);
        }

        @Override
        public boolean onBackPressed() {
            // Back is consumed only when the page shown handles it itself.
            return navigator != null && navigator.getCurrentFragment() != null && navigator.getCurrentFragment().allowsBack();
        }

        @Override
        public boolean handleEvent(ActionHandler receiver, BaseResult event) {
            // Passport results are the only platform results handled; a PlatformLoginInfo for any
            // other platform returns false, leaving it unhandled.
            if (event instanceof PlatformLoginInfo) {
                PlatformLoginInfo platformLoginInfo = (PlatformLoginInfo) event;
                if (platformLoginInfo.platform != LoginPlatform.NT_PASSPORT) {
                    return false;
                }
                // The login callback is created lazily in both branches, so an event still has
                // somewhere to go even if no earlier step created the callback.
                if (loginCallback == null) {
                    loginCallback = createLoginCallback();
                }
                // The passport userId and accessToken are passed as the message and label
                // arguments of onApiLoginSuccess.
                onApiLoginSuccess(platformLoginInfo.userId, platformLoginInfo.accessToken);
                return true;
            } else if (event instanceof LoginInfoEvent) {
                // Uses the stored current account's userId as the urs, or "" when none is stored;
                // the login is marked instant when the state is GUEST.
                SecureBundle localSecureBundle = new AccountInfoRequest(appContext, SdkContext.getInstance().getGameId()).getDeviceStore().loadDevice();
                LoginInfo2 loginInfo = ((LoginInfoEvent)event).loginData;
                if (loginCallback == null) {
                    loginCallback = createLoginCallback();
                }
                loginCallback.onSuccess(localSecureBundle != null ? localSecureBundle.userId : "", loginInfo, LoginPlatform.GUEST == loginInfo.state);
                return true;
            }
            return false;
        }

        @Override
        protected void onApiLoginSuccess(String message, String label) {
            Logger2.log("Event:dealApiLoginSuccess: state:" + loginCallback + ", state:" + loginCallback);
            if (loginData.webType == ActionType.API_BIND && this.loginInfo != null &&  !this.loginInfo.hasLogout) {
                Logger2.log("Event:API_BIND");
                String uid = this.loginInfo.uid;
                String token = this.loginInfo.token;
                // The uid is passed both as the account id and as the uid argument, and the sixth
                // argument is true, as in WebLoginHandler's non-direct path.
                authInfo = AuthInfo.create(loginType, label, uid, token, uid, true, loginData.webType,
                        thirdPartyLogin.buildLoginItems(activity, message, label));
                authInfo.message = message;
                authInfo.label = label;

                // Each of the task's four outcomes is relayed to loginCallback unchanged.
                new LoginTask2(activity, gameId, authInfo, false,
                        new LoginCallback() {
                            @Override
                            public void onSuccess(String urs, LoginInfo2 loginInfo, boolean isLoginWithInstant) {
                                loginCallback.onSuccess(urs, loginInfo, isLoginWithInstant);
                            }

                            @Override
                            public void onLoginExpired(ErrorInfo errorInfo) {
                                loginCallback.onLoginExpired(errorInfo);
                            }

                            @Override
                            public void onFailure(int taskCode, ErrorInfo errorInfo) {
                                loginCallback.onFailure(taskCode, errorInfo);
                            }

                            @Override
                            public void onError(ErrorInfo errorInfo) {
                                loginCallback.onError(errorInfo);
                            }
                        }).execute();
            } else {
                Logger2.log("Event:parent dealApiLoginSuccess");
                super.onApiLoginSuccess(message, label);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Touches reach the current page only when both the navigator and a page exist;
            // otherwise they are ignored.
            if (navigator != null && navigator.getCurrentFragment() != null) {
                navigator.getCurrentFragment().onTouchDown(event);
            }
        }
    }
}
