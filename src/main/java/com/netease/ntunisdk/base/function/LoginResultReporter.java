/*
 * Writes a login's result code to the client log as a small JSON record holding step login_done
 * and the code as text. Nothing is written unless the current instance is an SdkBase.
 */
package com.netease.ntunisdk.base.function;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.utils.clientlog.ClientLogUtils;

/**
 * Writes the code that a login ended with to the client log.
 */
class LoginResultReporter {
    static void reportLoginResult(int code) {
        GamerInterface inst = SdkMgr.getInst();
        if (inst instanceof SdkBase) {
            ((SdkBase) inst).saveClientLog(null, ClientLogUtils.objArgs2Json(
                    "step", "login_done", "unisdk_code", String.valueOf(code)).toString());
        }
    }
}
