/*
 * Receives a channel sign-in's outcome: either a failure code, or the uid, the token and the set
 * of granted permissions.
 */
package com.netease.mpay.oversea;

import java.util.Set;

/** A third-party channel's credentials: uid, token and granted permissions, or a failure code. */
public interface SyncApiAuthCallback {
    void onFailure(int errorCode);

    void onSuccess(String uid, String token, Set<String> permissions);
}
