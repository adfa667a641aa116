package com.netease.ntunisdk.core.httpdns;

public final class R {
    private R() {
    }
}
