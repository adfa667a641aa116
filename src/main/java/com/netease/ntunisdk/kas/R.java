package com.netease.ntunisdk.kas;

@SuppressWarnings("unused")
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int unikas_message = 0x7f100090;
        public static final int unikas_title = 0x7f100091;
    }

    public static final class raw {
        private raw() {}

        public static final int orbit = 0x7f0f0002;
    }
}
