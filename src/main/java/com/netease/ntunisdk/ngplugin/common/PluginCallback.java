/*
 * Callback that PluginManagerProxy.initPlugin answers synchronously, always with false, since no
 * skin is loaded.
 */
package com.netease.ntunisdk.ngplugin.common;

/** Told when the plug-in manager has set up an SDK's resources, and whether a skin is applied. */
public interface PluginCallback {
    void onFinish(boolean skinApplied);
}
