// Stand-in for HMS Account Kit (com.huawei.hms / com.huawei.hmf, not served): what a sign-in asks for.
package com.huawei.hms.support.account.request;

public class AccountAuthParams {
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams(false, false);

    final boolean authorizationCode;
    final boolean idToken;

    AccountAuthParams(boolean authorizationCode, boolean idToken) {
        this.authorizationCode = authorizationCode;
        this.idToken = idToken;
    }

    public boolean wantsAuthorizationCode() {
        return authorizationCode;
    }

    public boolean wantsIdToken() {
        return idToken;
    }
}
