/*
 * A LoginCallback that can also clear its session and report its state.
 */
package com.netease.mpay.oversea;

public interface LoginSession extends LoginCallback {
    void clearSession();

    ActionType getSessionState();
}
