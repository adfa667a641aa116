package com.netease.ntunisdk.placeholdertest;

public final class R {
    private R() {}
}
