/*
 * Passes the end of the protocol step to the current GamerInterface as a game login success. With
 * no instance set, the call is dropped.
 */
package com.netease.ntunisdk.base.function;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;

/**
 * The protocol shown after the game's own login has been accepted: the login success goes on to
 * every channel.
 */
class ProtocolDoneHandler {
    static void onProtocolDone() {
        GamerInterface inst = SdkMgr.getInst();
        if (inst != null) {
            inst.ntGameLoginSuccess();
        }
    }
}
