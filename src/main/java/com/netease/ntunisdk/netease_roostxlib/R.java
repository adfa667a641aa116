package com.netease.ntunisdk.netease_roostxlib;

public final class R {

    private R() {}

    public static final class dimen {
        public static int netease_roostxlib__spacing_1 = 2131165923;

        private dimen() {
        }
    }

}
