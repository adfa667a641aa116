/*
 * Carries a login outcome under code 11. It holds either a parsed user with success set to true,
 * or an error whose code and message are copied; errorCode stays -1 on success.
 */
package com.netease.mpay.oversea;

public class LoginResult2 extends BaseResult {
    private boolean success;
    public LoginInfo2 loginData;
    public ErrorInfo error;
    private int errorCode = -1;
    private String errorMessage;

    public LoginResult2(ErrorInfo result) {
        this.code = 11;
        this.error = result;
        success = false;
        errorCode = result.code;
        errorMessage = result.message;
    }

    public ErrorInfo getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    public LoginResult2(LoginInfo2 user) {
        this.code = 11;
        this.loginData = user;
        success = true;
    }
}
