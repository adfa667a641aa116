package com.netease.ntunisdk.httpdns;

public final class R {
    private R() {}

    public static final class string {
        public static int unisdk_httpdns_name=0x7f100202;
        private string() {}
    }

}
