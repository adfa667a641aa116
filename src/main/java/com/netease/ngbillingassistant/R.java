package com.netease.ngbillingassistant;

public final class R {

    private R() {
        super();
    }
}
