/*
 * Callback with no arguments, registered through SdkBase.setContinueListener.
 */
package com.netease.ntunisdk.base;

public interface OnContinueListener {
    void continueGame();
}
