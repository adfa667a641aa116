/*
 * Callback with one int protocol status, set by setOnProtocolFinishListener.
 */
package com.netease.ntunisdk.base;

public interface OnProtocolFinishListener {
    void onProtocolFinish(int protocolStatus);
}
