/*
 * One callback answers with a single boolean.
 */
package com.netease.mpay.oversea;

/** Whether a stored account can log in without a screen. */
public interface CheckAutoLoginCallback {
    void shouldAutoLogin(boolean result);
}
