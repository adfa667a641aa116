/*
 * Drives one platform's login on an account screen. start creates the platform's provider (the
 * e-mail pages, Google's API module or ThirdApiManager's provider) and starts it. The provider's
 * account and token, or credentials a page posts on the EventHub, go to login, which builds
 * AuthInfo and runs LoginTask2. The server's answer, a provider error or a back press all end the
 * flow through resultHandler.finishWithResult with loginData's callback. The stored login read at
 * construction decides whether its session is sent.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.ActionHandler;
import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.AuthInfo;
import com.netease.mpay.oversea.BaseResult;
import com.netease.mpay.oversea.ClientEvent;
import com.netease.mpay.oversea.ErrorCode;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.EventHub;
import com.netease.mpay.oversea.ItemMatcher;
import com.netease.mpay.oversea.LoginCallback;
import com.netease.mpay.oversea.ThirdPartyLoginCallback;
import com.netease.mpay.oversea.LoginInfo;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.LoginTask2;
import com.netease.mpay.oversea.PageNavigator;
import com.netease.mpay.oversea.PlatformLoginInfo;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.thirdapi.HydraEmailLoginApi;
import com.netease.mpay.oversea.thirdapi.GoogleLoginApi;
import com.netease.mpay.oversea.thirdapi.ThirdPartyLoginError;
import com.netease.mpay.oversea.thirdapi.ThirdApiManager;

import java.util.Set;

/**
 * One platform's login inside an account screen: the platform's own login gives its account and
 * token, the server login (LoginTask2) turns them into the game's user, and the result goes to the
 * screen's LoginResultHandler. The flow also hears the events the screen's pages send on the
 * activity's EventHub (a page's credentials, for one).
 */
public class LoginFlowHandler implements ItemMatcher {
    protected final Activity activity;
    protected final Context appContext;
    protected final PageNavigator navigator;
    protected final LoginPlatform loginType;
    protected final TransmissionData.LoginData loginData;
    protected final String gameId;
    /**
     * Every end of the flow goes through finishWithResult on it.
     */
    protected LoginResultHandler resultHandler;
    /**
     * Created lazily by start and reused by later starts. login reads it for buildLoginItems, so
     * it must exist before any credentials arrive.
     */
    protected BaseThirdPartyLogin thirdPartyLogin;
    /**
     * Created on the first login and reused, so one callback serves repeated logins.
     */
    protected LoginCallback loginCallback;
    /**
     * The AuthInfo last sent to the server; each login replaces it.
     */
    protected AuthInfo authInfo;
    /** The game's stored login; its token is sent again when it is of this platform. */
    protected final LoginInfo loginInfo;
    /**
     * True only when a stored login exists and its type is this platform; its uid and token are
     * then sent with the login.
     */
    protected final boolean hasCachedUser;
    protected final boolean directLogin;
    protected final ClientEvent receiver;

    public LoginFlowHandler(Activity activity, PageNavigator navigator, LoginPlatform loginType,
                            TransmissionData.LoginData loginData, LoginResultHandler resultHandler) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.navigator = navigator;
        this.loginType = loginType;
        this.loginData = loginData;
        this.resultHandler = resultHandler;
        this.gameId = SdkContext.getInstance().getGameId();
        // Read once at construction, so a login that LoginTask2 stores later changes neither
        // loginInfo nor hasCachedUser for this handler.
        this.loginInfo = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
        this.hasCachedUser = loginInfo != null && loginInfo.type == loginType;
        // A direct login (no session sent, no account kept: WebLoginHandler) is one a caller asks for, and none does; a
        // login with no stored login of its platform (a migrate code after a guest) is kept as the login the engine hears.
        this.directLogin = false;
        // Registered last, so every field that handleEvent reads is already set before this
        // handler can be matched.
        this.receiver = createReceiver(activity);
    }

    protected ClientEvent createReceiver(Activity activity) {
        return EventHub.create(activity).registerReceiver(this);
    }

    @Override
    public boolean matches(Object sender, BaseResult event) {
        // The sender is cast to ActionHandler, so every sender on this hub must be one.
        return handleEvent((ActionHandler) sender, event);
    }

    /** A page's event; true when this flow took it: the credentials a page of this platform took (the e-mail login page's). */
    public boolean handleEvent(ActionHandler sender, BaseResult event) {
        // A PlatformLoginInfo for another platform is not taken and returns false. For example,
        // e-mail credentials reach only the flow whose loginType is that e-mail platform.
        if (event instanceof PlatformLoginInfo && ((PlatformLoginInfo) event).platform == loginType) {
            onApiLoginSuccess(((PlatformLoginInfo) event).userId, ((PlatformLoginInfo) event).accessToken);
            return true;
        }
        return false;
    }

    /**
     * Starts the platform's login; false when the platform has none. A screen opened with no platform (the user
     * centre, whose loading page its tabs replace once the user info is in) has no login to start.
     */
    public boolean start() {
        if (loginType == LoginPlatform.UNKNOWN) {
            // Counts as started: true signals no error, although nothing runs and this flow
            // produces no result.
            return true;
        }
        if (thirdPartyLogin == null) {
            // Built once per handler. A second start reuses the provider, which is initialized
            // again and logs in again.
            thirdPartyLogin = createThirdPartyLogin();
        }
        if (thirdPartyLogin == null) {
            // A null can only come from ThirdApiManager.createProvider; the caller then gets
            // false.
            return false;
        }
        // initialize returns the provider, so the action and the silent flag from loginData reach
        // it in one chain; both outcomes come back to this handler.
        thirdPartyLogin.initialize(activity, loginData.webType).login(activity, loginData.silent, new ThirdPartyLoginCallback() {
            @Override
            public void onSuccess(String account, String token, Set accountInfo) {
                onApiLoginSuccess(account, token);
            }

            @Override
            public void onError(ThirdPartyLoginError result) {
                onLoginError(result);
            }
        });
        return true;
    }

    protected BaseThirdPartyLogin createThirdPartyLogin() {
        // The e-mail login is the account screens' own pages, which it opens on this screen's navigator; Google's own
        // login (not a web one, which WebLoginHandler runs) goes through its API module.
        if (loginType.isNtEmail()) {
            return new HydraEmailLoginApi(navigator, loginType, loginData.account, loginData);
        }
        // GOOGLE maps straight to GoogleLoginApi, not to its switch variant; every other platform
        // is looked up in ThirdApiManager.
        return loginType == LoginPlatform.GOOGLE ? new GoogleLoginApi() : ThirdApiManager.createProvider(loginType);
    }

    /** The platform's account and token; they go to the server. */
    protected void onApiLoginSuccess(String account, String token) {
        // A hook for subclasses; by default the pair goes straight to the server login.
        login(account, token);
    }

    /**
     * clientId is the provider's account and clientSecret its token. Both go to the provider's
     * buildLoginItems, which picks what the server needs; Kakao, for example, sends only the token
     * as access_token.
     */
    protected void login(String clientId, String clientSecret) {
        if (loginCallback == null) {
            loginCallback = createLoginCallback();
        }
        // The user the server answers is kept as the game's login (LoginTask2 saves it), as the API and web logins keep theirs.
        // A bind sends the live session, as ApiLoginHandler's API_BIND does, so the platform joins the logged-in user.
        // The stored login's user goes as the origin user, as WebLoginHandler sends it: a login it ended is logged out.
        boolean session = hasCachedUser || ActionType.isBindAction(loginData.webType) && loginInfo != null && !loginInfo.hasLogout;
        // && binds tighter than ||, so session is hasCachedUser, or a bind with a stored login
        // that has not logged out. For example, a stored Kakao login in a Kakao flow sends its uid
        // and token even after a logout; with a stored login of another platform, only a bind
        // sends them.
        String uid = session ? loginInfo.uid : null;
        // The stored uid goes as the origin whenever any login is stored, even when session is
        // false. For example, a Google flow after a stored guest login sends a null session uid
        // but the guest's uid as the origin.
        authInfo = AuthInfo.create(loginType, clientSecret, uid, session ? loginInfo.token : null, loginInfo == null ? null : loginInfo.uid, true,
                loginData.webType, thirdPartyLogin.buildLoginItems(activity, clientId, clientSecret));
        // The server's answer comes back through loginCallback.
        new LoginTask2(activity, gameId, authInfo, true, loginCallback).execute();
    }

    protected LoginCallback createLoginCallback() {
        return new LoginCallback() {
            @Override
            public void onSuccess(String loginName, LoginInfo2 info, boolean isGuest) {
                // Success gives the screen the action, the login name and the server's info,
                // together with loginData's callback.
                resultHandler.finishWithResult(new LoginResultHandler.LoginSuccessEvent(loginData.webType, loginName, info),
                        loginData.getCallback());
            }

            @Override
            public void onFailure(int code, ErrorInfo error) {
                // A server failure ends the flow the same way a provider failure does: as a
                // CancelEvent carrying the server's ErrorInfo.
                handleAction(loginData.webType, error);
            }
        };
    }

    /** The flow ends without a login: the screen reports the error. */
    public void handleAction(ActionType actionType, ErrorInfo errInfo) {
        // Cancels and failures both become a CancelEvent; only the ErrorInfo's code tells them
        // apart.
        resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(actionType, errInfo), loginData.getCallback());
    }

    protected void onLoginError(ThirdPartyLoginError result) {
        handleAction(loginData.webType, toErrorInfo(result));
    }

    public void reportResult(ThirdPartyLoginError result) {
        // Lets pages end the flow with a provider-style result.
        onLoginError(result);
    }

    public void reportError(int code, ErrorInfo error) {
        handleAction(loginData.webType, error);
    }

    /** A cancel is the user's; any other failure is a failed login with the platform's code. */
    public ErrorInfo toErrorInfo(ThirdPartyLoginError result) {
        // Only the type and the message are used. For example, LOGIN_FAILED with errorCode 7 and
        // message m becomes ERR_LOGIN_API_FAILED with m, and the 7 is not kept.
        if (result.resultType == ThirdPartyLoginError.LoginResultType.LOGIN_CANCEL) {
            return new ErrorInfo(ErrorCode.ERR_CANCEL, result.errorMessage);
        }
        return new ErrorInfo(ErrorCode.ERR_LOGIN_API_FAILED, result.errorMessage);
    }

    /** Back cancels the login. */
    public void handleBack() {
        // Takes the same path as a provider cancel, so the screen gets ERR_CANCEL with a null
        // message.
        reportResult(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_CANCEL));
    }

    public boolean onBackPressed() {
        // By default this flow does not consume the back press.
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The platform's own login screen (launch 27) that this screen opened has ended the login and told the callback:
        // this screen closes with its result.
        if (requestCode == 27) {
            // This is not exclusive: after the screen finishes with the parsed result, the same
            // result still goes to the provider. The providers shown here ignore request codes
            // that are not their own.
            resultHandler.finishWithResult(resultHandler.parseResult(data), null);
        }
        if (thirdPartyLogin != null) {
            thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onFocusChanged(boolean hasFocus) {
        if (thirdPartyLogin != null) {
            // Forwarded only once a provider exists; the base provider does nothing with it.
            thirdPartyLogin.onWindowFocusChanged(hasFocus);
        }
    }

    public void onUserVisibleChanged(boolean visible) {
    }

    public void onTouchEvent(MotionEvent event) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }
}
