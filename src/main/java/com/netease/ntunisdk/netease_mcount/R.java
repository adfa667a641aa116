package com.netease.ntunisdk.netease_mcount;

public final class R {
    private R() {
        /*intended to hide constructor*/
    }
}
