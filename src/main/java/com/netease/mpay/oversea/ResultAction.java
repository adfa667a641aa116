package com.netease.mpay.oversea;

/**
 * A result that is routed to one LoginCallback method according to mode: 1 is onFailure, 2 is
 * onLoginExpired (the account was switched), 3 is onError.
 */
public class ResultAction extends BaseResult {
    public int mode = 1;
    public int code3;
    public ErrorInfo payload;

    private ResultAction(int code, ErrorInfo payload) {
        this.code3 = code;
        this.payload = payload;
    }

    public void dispatch(LoginCallback loginCallback) {
        if (loginCallback == null) {
            return;
        }
        // Any mode other than 1 to 3 dispatches nothing.
        switch (mode) {
            case 1:
                loginCallback.onFailure(code3, payload);
                break;
            case 2:
                loginCallback.onLoginExpired(payload);
                break;
            case 3:
                loginCallback.onError(payload);
        }
    }

    /**
     * Builds a switch-account action with code 10005 and mode 2.
     */
    public static ResultAction fromPayload(ErrorInfo data) {
        ResultAction ret = new ResultAction(10005, data);
        ret.mode = 2;
        return ret;
    }
}
