/*
 * Chooses which login flow runs for a platform and builds a default LoginResultHandler when none
 * is given. The order of checks matters: a platform the user store marks for web login gets
 * WebLoginHandler even if it is in the passport group, is QR code or is link restore. Next come
 * passport-group platforms, then QR code, then link restore, and every other platform gets the
 * base LoginFlowHandler.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;

import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.QrCodeLoginPresenter;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.PageNavigator;

public abstract class LoginFlowFactory {

    /**
     * Same as createWithHandler with a null result handler, so a fresh one is built.
     */
    public static LoginFlowHandler create(Activity activity, LoginPlatform loginPlatform, PageNavigator navigator, TransmissionData.LoginData loginData) {
        return createWithHandler(activity, loginPlatform, navigator, loginData, null);
    }

    /**
     * @param resultHandler  可为空
     */
    public static LoginFlowHandler createWithHandler(Activity activity, LoginPlatform loginPlatform,
                                      PageNavigator navigator, TransmissionData.LoginData loginData,
                                      LoginResultHandler resultHandler) {

        if (resultHandler == null) {
            resultHandler = new LoginResultHandler(activity, false);
        }

        if (SdkContext.getUserStore().useWebLogin(loginPlatform)) {
            return new WebLoginHandler(activity, navigator, loginPlatform, loginData, resultHandler);
        } else if (loginPlatform.isPassportGroup()) {
            return new ApiLoginHandler.FlowHandler(activity, navigator, loginData, resultHandler);
        } else if (LoginPlatform.QR_CODE == loginPlatform) {
            return new QrCodeLoginPresenter(activity, navigator, loginData, resultHandler);
        } else if (LoginPlatform.LINK_RESTORE_ACCOUNT_PGS == loginPlatform) {
            return new LinkRestoreHandler(activity, navigator, loginData, resultHandler);
        }
        // Every other platform, SDK, Google, guest and token logins included, runs the base flow
        // with its own provider from ThirdApiManager.
        return new LoginFlowHandler(activity, navigator, loginPlatform, loginData, resultHandler);
    }
}
