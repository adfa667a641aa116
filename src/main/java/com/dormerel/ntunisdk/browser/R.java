package com.dormerel.ntunisdk.browser;

public final class R {
    private R() {}
}
