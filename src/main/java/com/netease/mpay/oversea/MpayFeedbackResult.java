/*
 * An immutable result: code and message are fixed at construction. isOK is true only for code 0
 * (SUCCESS), so any other value counts as a failure, including values outside the constants.
 */
package com.netease.mpay.oversea;

/** Result of a feedback upload: a code (SUCCESS or ERR_*) and the server's message. */
public class MpayFeedbackResult {
    public static final int SUCCESS = 0;
    public static final int ERR_INVALID_PARAMS = 1;
    public static final int ERR_REQUIRE_LOGIN = 2;
    public static final int ERR_NETWORK = 3;
    public static final int ERR_LOGIN_FAILED = 4;
    public static final int ERR_SERVER_ERROR = 5;

    private final int code;
    private final String message;

    public MpayFeedbackResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isOK() {
        return code == SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
