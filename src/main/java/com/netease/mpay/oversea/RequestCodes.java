package com.netease.mpay.oversea;

/**
 * The request codes that open a page as its login type: a code is passed on as that int.
 */
public class RequestCodes {

    public static int of(int code) {
        return code;
    }
}
