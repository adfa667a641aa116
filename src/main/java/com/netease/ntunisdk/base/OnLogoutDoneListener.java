/*
 * Receives the code that a channel passes to logoutDone.
 */
package com.netease.ntunisdk.base;

public interface OnLogoutDoneListener {
    void logoutDone(int code);
}
