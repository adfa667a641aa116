/*
 * Token returned by PluginManagerProxy.registerDynamic that only carries the registered name and
 * is handed back to updateText.
 */
package com.netease.ntunisdk.ngplugin.common;

/** Names one registration with the plug-in manager: an SDK's default one or its dynamic texts. */
public class PluginHandler {
    public final String name;

    public PluginHandler(String name) {
        this.name = name;
    }
}
