/*
 * Receives the outcome of refreshing a user: the refreshed user, a plain failure, or a logout.
 */
package com.netease.mpay.oversea;

/** Result of refreshing the current user from the server. */
public interface RefreshCallback {
    void onSuccess(User user);

    void onFailure();

    void onLogout();
}
