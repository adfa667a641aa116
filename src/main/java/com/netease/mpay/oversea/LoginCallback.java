/*
 * onError and onLoginExpired both end in onFailure, so an implementer needs only onSuccess and
 * onFailure.
 */
package com.netease.mpay.oversea;

/**
 * Result of a server login (LoginTask2): the login name, the server's answer and whether it is a
 * guest; or a failure with its code.
 */
public interface LoginCallback {
    void onSuccess(String loginName, LoginInfo2 loginInfo, boolean isGuest);

    void onFailure(int code, ErrorInfo error);

    /**
     * error must not be null here, because its code is read.
     */
    default void onError(ErrorInfo error) {
        onFailure(error.code, error);
    }

    /** The stored token is no longer valid. */
    default void onLoginExpired(ErrorInfo error) {
        onFailure(error != null ? error.code : 10001, error);
    }
}
