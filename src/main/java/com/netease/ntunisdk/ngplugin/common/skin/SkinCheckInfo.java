/*
 * Holder of the check data handed to PluginManagerProxy.initPlugin, which accepts it without
 * reading it.
 */
package com.netease.ntunisdk.ngplugin.common.skin;

/** What a skin package must match to be applied: the SDK's minimum skin version and the accepted signature digests. */
public class SkinCheckInfo {
    public final long minVersion;
    public final String sdkVersion;
    /**
     * The caller's array is stored as is, so later changes to it show through.
     */
    public final String[] checksums;

    public SkinCheckInfo(long minVersion, String sdkVersion, String[] checksums) {
        this.minVersion = minVersion;
        this.sdkVersion = sdkVersion;
        this.checksums = checksums;
    }
}
