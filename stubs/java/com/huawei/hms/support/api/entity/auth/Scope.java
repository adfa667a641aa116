// Stand-in for HMS Account Kit (com.huawei.hms / com.huawei.hmf, not served): a granted scope.
package com.huawei.hms.support.api.entity.auth;

public class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }
}
