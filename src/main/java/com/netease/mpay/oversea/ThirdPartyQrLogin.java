/*
 * Runs QR-code login as a third-party login whose type is fixed to QR_CODE. The constructor
 * creates the result callback once. login dismisses any progress dialog and has the navigator show
 * a "scan_login" view model wired to that callback. abortLogin reports failure code -2 with an
 * empty message on the same callback.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.ui.TransmissionData;


/**
 * QR-code login: it replaces the current page with a QR login page, which reports to the
 * provider's tracked callback.
 */
public class ThirdPartyQrLogin extends BaseThirdPartyLogin {

    private LoginPlatform platform;
    private PageNavigator navigator;
    private TransmissionData.LoginData loginData;

    public ThirdPartyQrLogin(PageNavigator navigator, String qrUrl,TransmissionData.LoginData loginData) {
        this.navigator = navigator;
        this.platform = LoginPlatform.QR_CODE;
        this.loginData = loginData;
        this.resultCallback = createCallback();
    }

    /**
     * Only builds the view model; showing it is left to the caller, as login does.
     */
    public static LoginViewModel start(TransmissionData.LoginData loginData, ResultCallback2 callback) {
        return LoginPageFactory.createViewModel("scan_login", loginData, callback);
    }

    @Override
    public LoginPlatform getAuthType() {
        return platform;
    }

    @Override
    public void login(Activity activity, boolean isSilentTry) {
        ProgressDialogManager.getInstance().dismiss();
        navigator.showPage(start(loginData, resultCallback));
    }

    @Override
    public void abortLogin(Activity activity) {
        resultCallback.onFailed(-2, "");
    }
}
