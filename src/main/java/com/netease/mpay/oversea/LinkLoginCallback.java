/*
 * Receives a link login's outcome: cancel, success with a caller-defined result, or failure with
 * an int type and a string.
 */
package com.netease.mpay.oversea;

public interface LinkLoginCallback {

    void onCancel();


    /**
     * The result type depends on the caller.
     */
    void onSuccess(Object result);


    void onFailed(int type, String data);

}
