package com.netease.ntunisdk.spdloglib;

public final class R {
    private R() {}
}
