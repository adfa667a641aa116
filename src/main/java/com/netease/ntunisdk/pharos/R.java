package com.netease.ntunisdk.pharos;

public final class R {

    private R() {}

    public static final class string {
        public static int unisdk_pharos_name=2131755598;

        private string() {}
    }
}
