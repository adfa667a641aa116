package com.netease.mpay.oversea.ui;

import android.app.Activity;

import com.netease.mpay.oversea.SdkManager;
import com.netease.mpay.oversea.QrCodeLoginHandler;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.PageNavigator;

/**
 * Chooses the flow handler for a platform.
 */
public abstract class LoginFlowFactory {

    public static LoginFlowHandler create(Activity activity, LoginPlatform loginPlatform, PageNavigator navigator, TransmissionData.LoginData loginData) {
        return createWithHandler(activity, loginPlatform, navigator, loginData, null);
    }

    /**
     * @param resultHandler  可为空
     */
    public static LoginFlowHandler createWithHandler(Activity activity, LoginPlatform loginPlatform,
                                      PageNavigator navigator, TransmissionData.LoginData loginData,
                                      LoginResultHandler resultHandler) {

        // A missing result handler is replaced by a new LoginResultHandler built with false.
        if (resultHandler == null) {
            resultHandler = new LoginResultHandler(activity, false);
        }

        // Order matters: the web-login state check comes before every platform type test, so any
        // platform configured for web login takes the web handler.
        if (SdkManager.getState().isWebLogin(loginPlatform)) {
            return new WebLoginHandler(activity, navigator, loginPlatform, loginData, resultHandler);
        } else if (loginPlatform.isSdkLogin()) {
            return new SdkLoginHandler(activity, navigator, loginData, resultHandler);
        } else if (loginPlatform.isApiLogin()) {
            return new ApiLoginHandler(activity, navigator, loginData, resultHandler);
        } else if (LoginPlatform.QR_CODE == loginPlatform) {
            return new QrCodeLoginHandler(activity, navigator, loginData, resultHandler);
        } else if (LoginPlatform.GOOGLE == loginPlatform) {
            return new GoogleLoginHandler(activity, navigator, loginData, resultHandler);
        } else if (LoginPlatform.GUEST == loginPlatform) {
            return new GuestLoginHandler(activity, navigator, loginData, resultHandler);
        } else if (LoginPlatform.TOKEN == loginPlatform) {
            return new TokenLoginHandler(activity, navigator, loginData, resultHandler);
        } else if (LoginPlatform.LINK_RESTORE_ACCOUNT_PGS == loginPlatform) {
            return new LinkRestoreHandler(activity, navigator, loginData, resultHandler);
        }
        // Platforms that match no branch get the plain base flow handler.
        return new LoginFlowHandler(activity, navigator, loginPlatform, loginData, resultHandler);
    }
}
