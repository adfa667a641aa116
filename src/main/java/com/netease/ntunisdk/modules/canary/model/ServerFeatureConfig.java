/*
 * Immutable per-feature settings from the server: extra text, whether the server overrides the
 * product switch, whether this device is in the gray release, and an optional enabled flag.
 */
package com.netease.ntunisdk.modules.canary.model;

/**
 * 服务端下发的单个功能配置
 */
public class ServerFeatureConfig {

    private final String extra;
    private final boolean overrideProductSwitch;
    private final boolean selectedForGrayRelease;
    /**
     * null when the server sent no "enabled" field.
     */
    private final Boolean enabled;

    public ServerFeatureConfig(String extra, boolean overrideProductSwitch, boolean selectedForGrayRelease) {
        // For configs with no enabled field; hasEnabled then reports false.
        this(extra, overrideProductSwitch, selectedForGrayRelease, null);
    }

    public ServerFeatureConfig(String extra, boolean overrideProductSwitch, boolean selectedForGrayRelease, Boolean enabled) {
        this.extra = extra;
        this.overrideProductSwitch = overrideProductSwitch;
        this.selectedForGrayRelease = selectedForGrayRelease;
        this.enabled = enabled;
    }

    public String getExtra() {
        return extra;
    }

    public boolean shouldOverrideProductSwitch() {
        return overrideProductSwitch;
    }

    public boolean isSelectedForGrayRelease() {
        return selectedForGrayRelease;
    }

    public boolean hasEnabled() {
        return enabled != null;
    }

    public boolean isEnabled() {
        // Gives false both when the server sent false and when it sent nothing; call hasEnabled
        // first to tell the two apart.
        return Boolean.TRUE.equals(enabled);
    }
}
