package com.netease.ntunisdk.google_play;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name=0x7f10001c;
        private string() {}
    }

}
