/*
 * Exposes the version constants and a static getter that returns the ICanaryControl singleton from
 * CanaryControlImpl.getInstance().
 */
package com.netease.ntunisdk.modules.canary;

/**
 * 灰度控制系统主类
 * 提供统一的API入口
 */
public class CanaryControl {

    public static final String VERSION = "1.0.5";
    public static final int VERSIONCODE = 105;

    /**
     * 私有构造函数
     */
    private CanaryControl() {}

    /**
     * 获取灰度控制单例
     */
    public static ICanaryControl getInstance() {
        return CanaryControlImpl.getInstance();
    }
}
