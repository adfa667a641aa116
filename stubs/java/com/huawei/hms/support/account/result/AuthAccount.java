// Stand-in for HMS Account Kit (com.huawei.hms / com.huawei.hmf, not served): the signed-in Huawei account.
package com.huawei.hms.support.account.result;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.Set;

public class AuthAccount {
    private final String unionId;
    private final String authorizationCode;
    private final String idToken;
    private final Set<Scope> scopes;

    public AuthAccount(String unionId, String authorizationCode, String idToken, Set<Scope> scopes) {
        this.unionId = unionId;
        this.authorizationCode = authorizationCode;
        this.idToken = idToken;
        this.scopes = scopes;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getIdToken() {
        return idToken;
    }

    public Set<Scope> getAuthorizedScopes() {
        return scopes;
    }
}
