/*
 * Carries a server error code next to its ErrorInfo. The static helpers sort raw server codes into
 * user logouts (an expired or invalid token), a device logout and a deleted account, and map them
 * to client codes.
 */
package com.netease.mpay.oversea;

/**
 * A server answer with a non-zero code. code is the server's code; the error's code is the
 * client's (fromCode). The server codes that end a login are named here.
 */
public class ServerErrorException extends ActionException {
    /** The token has expired: the user must log in again. */
    public static final int LOGIN_EXPIRED = 1301;
    /** The token is unknown or was revoked. */
    public static final int LOGIN_INVALID = 1302;
    /** The device is unknown: it registers again. */
    public static final int DEVICE_INVALID = 1303;
    /** The account was deleted. */
    public static final int ACCOUNT_NOT_EXIST = 1304;

    public ServerErrorException(ErrorInfo error) {
        super(error);
        // The inherited code takes the error's own code; the second constructor lets the caller
        // supply a different one.
        code = error.code;
    }

    public ServerErrorException(int code, ErrorInfo error) {
        super(error);
        this.code = code;
    }

    /** The client's error code for a server code: a deleted account is a relogin (10017); an ended login keeps its code. */
    public static int fromCode(int code) {
        // For example, 1304 gives 10017, while 1301 stays 1301, and so does any code that is not
        // named here.
        return code == ACCOUNT_NOT_EXIST ? 10017 : code;
    }

    public static boolean isLoginExpired(int code) {
        return code == LOGIN_EXPIRED;
    }

    public static boolean isLoginInvalid(int code) {
        return code == LOGIN_INVALID;
    }

    public static boolean isUserLogout(int code) {
        // Both 1301 and 1302 count as a user logout; 1303 counts only as a device logout.
        return isLoginExpired(code) || isLoginInvalid(code);
    }

    public static boolean isDeviceLogout(int code) {
        return code == DEVICE_INVALID;
    }

    public static boolean isAccountNotExist(int code) {
        return code == ACCOUNT_NOT_EXIST;
    }
}
