/*
 * Declares the callbacks a login reports through: start, cancel, failure with code and message,
 * and success with device id, birthday and a type set.
 */
package com.netease.mpay.oversea;

import java.util.Set;

public interface ResultCallback2 {
    void onStart();

    void onCancel();

    void onFailed(int errorCode, String msg);

    void onSuccess(String deviceId, String birthday, Set type);
}
