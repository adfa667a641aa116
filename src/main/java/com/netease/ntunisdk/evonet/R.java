package com.netease.ntunisdk.evonet;

public final class R {
    private R() { // 构造函数私有化
    }
}
