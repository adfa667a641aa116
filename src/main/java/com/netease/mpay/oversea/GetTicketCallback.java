/*
 * Receives success as a channel and user id, or failure as an error code with cause text; three
 * error codes are defined here.
 */
package com.netease.mpay.oversea;

public interface GetTicketCallback {

    public static final int ERR_NETWORK = 1001;
    public static final int ERR_REQUIRE_LOGIN = 1002;
    public static final int ERR_UNKNOWN = 1003;

    void onSuccess(int channel, String userId);

    void onFailure(int errorCode, String cause);
}
