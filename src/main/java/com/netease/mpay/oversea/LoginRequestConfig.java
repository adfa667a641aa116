/*
 * Carries a login request's type, platform and transmitted login data as a result whose code is
 * 10, plus an optional override platform. setOverrideType records a non-null override, sets the
 * flag that isOverridden reports, and returns this for chaining. A null argument changes nothing.
 */
package com.netease.mpay.oversea;

import com.netease.mpay.oversea.ui.TransmissionData;

public class LoginRequestConfig extends BaseResult {
    private final LoginPlatform loginType;
    private final TransmissionData.LoginData loginData;
    private final int requestType;
    private LoginPlatform overrideType = null;
    private boolean overrideFlag = false;


    public LoginRequestConfig(int requestType, LoginPlatform loginType, TransmissionData.LoginData loginData) {
        super();
        // code is inherited from BaseResult and is fixed at 10 for this result.
        this.code = 10;
        this.loginType = loginType;
        this.loginData = loginData;
        this.requestType = requestType;
    }


    public LoginRequestConfig setOverrideType(LoginPlatform oversea) {
        if (oversea != null) {
            overrideType = oversea;
            overrideFlag = true;
        }
        return this;
    }

    public int getRequestType() {
        return requestType;
    }


    public TransmissionData.LoginData getLoginData() {
        return loginData;
    }

    public LoginPlatform getLoginType() {
        return loginType;
    }

    public LoginPlatform getOverrideType() {
        return overrideType;
    }

    public boolean isOverridden() {
        return overrideFlag;
    }
}
