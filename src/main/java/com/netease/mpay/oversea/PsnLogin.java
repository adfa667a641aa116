/*
 * Registers PSN as the platform of a ThirdPartyLogin and adds no behaviour of its own.
 */
package com.netease.mpay.oversea;

import com.netease.mpay.oversea.thirdapi.ThirdPartyLogin;

/**
 * PlayStation Network has no SDK here: its login is a login code signed in on PSN's page, through
 * LoginProxyActivity as ThirdPartyLogin runs it.
 */
public class PsnLogin extends ThirdPartyLogin {
    public PsnLogin() {
        super(LoginPlatform.PSN);
    }
}
