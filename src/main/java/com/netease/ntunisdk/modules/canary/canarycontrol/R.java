package com.netease.ntunisdk.modules.canary.canarycontrol;

/**
 * 兼容性 R 文件，仅提供结构兼容
 */
public final class R {
    private R() {}
}
