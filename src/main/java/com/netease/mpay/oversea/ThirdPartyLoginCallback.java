/*
 * Reports a third-party login: on success the entrance, token and account info set, on failure a
 * ThirdPartyLoginError.
 */
package com.netease.mpay.oversea;

import com.netease.mpay.oversea.thirdapi.ThirdPartyLoginError;

import java.util.Set;

public interface ThirdPartyLoginCallback {

    /**
     * Called with the entrance, token and account info set when login succeeds.
     */
    void onSuccess(String entrance, String token, Set accountInfo);

    void onError(ThirdPartyLoginError result2);

}
