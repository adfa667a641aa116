/*
 * Adds only the platform: the constructor passes LoginPlatform.NINTENDO to ThirdPartyLogin, which
 * runs the rest of the login.
 */
package com.netease.mpay.oversea.thirdapi;

import com.netease.mpay.oversea.LoginPlatform;

/**
 * Nintendo has no SDK here: its login is a login code signed in on Nintendo's page, through
 * LoginProxyActivity as ThirdPartyLogin runs it.
 */
public class NintendoLogin extends ThirdPartyLogin {
    public NintendoLogin() {
        super(LoginPlatform.NINTENDO);
    }
}
