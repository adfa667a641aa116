// Stand-in for HMS Account Kit (com.huawei.hms / com.huawei.hmf, not served): what a sign-in asks for.
package com.huawei.hms.support.account.request;

public class AccountAuthParams {
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams(false);

    final boolean authorizationCode;

    AccountAuthParams(boolean authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public boolean wantsAuthorizationCode() {
        return authorizationCode;
    }
}
