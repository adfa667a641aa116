/*
 * Drives the QR code login flow as a LoginFlowHandler. The constructor reads the stored device
 * account and registers with the navigator. Events then arrive through matches or handleEvent,
 * which finish the login through loginCallback or pass a scan error to resultHandler.
 * loginCallback is shared across events and is only created when an event first needs it.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.ui.LoginFlowHandler;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData;

public class QrCodeLoginPresenter extends LoginFlowHandler {
    private String accountId;

    public QrCodeLoginPresenter(Activity activity, final PageNavigator navigator, final TransmissionData.LoginData loginData, LoginResultHandler fallbackResultHandler) {
        super(activity, navigator, LoginPlatform.QR_CODE, loginData, fallbackResultHandler);
        // An empty accountId is used when the device has no account, so the third-party login
        // never receives null from here.
        SecureBundle account = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getDeviceStore().loadDevice();
        this.accountId = account != null ? account.userId : "";
        this.navigator.register(this);
    }

    @Override
    public boolean matches(Object sender, BaseResult event) {
        // sender must be an ActionHandler or null, or the cast throws.
        return handleEvent((ActionHandler)sender, event);
    }

    @Override
    protected BaseThirdPartyLogin createThirdPartyLogin() {
        // Uses the accountId that was read once in the constructor, not a fresh read of the device
        // store.
        return new ThirdPartyQrLogin(navigator, accountId, loginData);
    }

    public boolean isQrLoginReady() {
        // Ready only while a page is shown and not paused.
        return navigator != null && navigator.getCurrentFragment() != null
                && !navigator.getCurrentFragment().paused;
    }

    @Override
    protected ClientEvent createReceiver(Activity payload) {
        return EventHub.create(payload).registerReceiver(this);
    }

    @Override
    public boolean handleEvent(ActionHandler sender, BaseResult event) {
        if (event instanceof PlatformLoginInfo) {
            PlatformLoginInfo info = (PlatformLoginInfo) event;
            // Only NT_PASSPORT logins are handled here, and any other platform returns false,
            // leaving the event unhandled.
            if (info.platform != LoginPlatform.NT_PASSPORT) {
                return false;
            }
            // The login callback is created on first use; the token login and the success branches
            // both need it.
            if (loginCallback == null) {
                loginCallback = createLoginCallback();
            }
            onApiLoginSuccess(info.userId, info.accessToken);
            return true;
        } else if (event instanceof LoginResult2) {
            // The device store is read again here instead of reusing accountId, and a missing
            // record gives an empty user id.
            SecureBundle secureBundle = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getDeviceStore().loadDevice();

            // This local hides the inherited loginData field only inside this branch, while the
            // later ErrorEvent branch uses the field.
            LoginInfo2 loginData = ((LoginResult2) event).loginData;

            if (loginCallback == null) {
                loginCallback = createLoginCallback();
            }
            // The third argument is true only when the login data's state is GUEST.
            loginCallback.onSuccess(secureBundle != null ? secureBundle.userId : "", loginData, LoginPlatform.GUEST == loginData.state);

            return true;
        } else if (event instanceof ResultAction) {
            ResultAction action = (ResultAction)event;
            // After dispatching, this branch falls through to the final return false.
            action.dispatch(loginCallback);
        } else if (event instanceof FlaggedResult) {
            // Any FlaggedResult is reported as failure code 10003 with an empty message.
            loginCallback.onFailure(10003, new ErrorInfo(10003, ""));
            return true;
        } else if (event instanceof ErrorEvent) {
            String payload = ((ErrorEvent) event).data.toString();
            // The event's JSON data is passed as a string, together with code 1 and the login
            // data's webType, and finishing goes through the login data's callback.
            resultHandler.finishWithResult(new LoginResultHandler.EventScanEvent(1, payload, loginData.webType), loginData.getCallback());
            return true;
        } else if (event instanceof DefaultLoginTask) {
            loginData.getCallback().onDefaultLogin();
            return true;
        }
        return false;
    }
}
