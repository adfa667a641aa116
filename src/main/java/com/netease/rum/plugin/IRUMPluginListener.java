/*
 * Marker interface for plugin listeners; it declares no methods.
 */
package com.netease.rum.plugin;

public interface IRUMPluginListener {
}
