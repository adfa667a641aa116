/*
 * Holds the outcome of a failed or cancelled third-party login: its type, an error code that is -1
 * unless given, and a message set by chaining.
 */
package com.netease.mpay.oversea.thirdapi;

/**
 * Failure result for ThirdPartyLoginCallback.onError; errorMessage is optional and set by chaining.
 */
public class ThirdPartyLoginError {
    public enum LoginResultType {
        LOGIN_FAILED,
        LOGIN_CANCEL
    }

    public LoginResultType resultType;
    public String errorMessage;
    /**
     * A boxed Integer, but both constructors always set it; BaseThirdPartyLogin passes the SDK's
     * failure code here.
     */
    public Integer errorCode;

    public ThirdPartyLoginError(LoginResultType type) {
        // -1 is the error code used when none is given.
        this(type, -1);
    }

    public ThirdPartyLoginError setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public ThirdPartyLoginError(LoginResultType type, Integer code) {
        this.resultType = type;
        this.errorCode = code;
    }


}
