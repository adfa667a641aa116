/*
 * Finishes a login that paused for a base step. loginDone reports the code and then hands it to
 * the channel; loginDoneAfterDetect first clears the login props when the code is a failing one.
 */
package com.netease.ntunisdk.base.function;

import com.netease.ntunisdk.base.SdkBase;

/**
 * The end of a login that waited for a step of the base (the AI detect, the protocol): the result
 * is reported and the game hears the code.
 */
class LoginDoneHelper {
    static void loginDone(SdkBase self, int code) {
        // The result is reported before the channel's jfCheckRealNameDone runs, so the report goes
        // out even if that call throws.
        LoginResultReporter.reportLoginResult(code);
        self.jfCheckRealNameDone(code);
    }

    /**
     * After the AI detect: the login props stay for codes 0, 13 and 130 and are cleared for any
     * other code, as for a login plug-in's answer.
     */
    static void loginDoneAfterDetect(SdkBase self, int code) {
        if (0 != code && 13 != code && 130 != code) {
            self.resetCommonProp();
        }
        loginDone(self, code);
    }
}
