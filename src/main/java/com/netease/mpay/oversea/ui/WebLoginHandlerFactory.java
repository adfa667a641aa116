/*
 * Builds a WebLoginHandler from the navigator, platform and result handler held by
 * LoginHandlerFactory, together with the login data passed to createHandler.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;

import com.netease.mpay.oversea.LoginPlatform;

public class WebLoginHandlerFactory extends LoginHandlerFactory {
    public WebLoginHandlerFactory(Activity activity, LoginPlatform loginType, TransmissionData.LoginData data) {
        super(activity, loginType, data);
    }

    @Override
    public LoginFlowHandler createHandler(Activity activity, TransmissionData.LoginData data) {
        return new WebLoginHandler(activity, this.navigator, this.platform, data, this.resultHandler);
    }
}
