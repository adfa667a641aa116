/*
 * Declares a source of one typed config that can be read at any time, refreshed by policy or on
 * demand, and observed through change listeners until destroyed.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core;

public interface IRemoteConfigProvider<T> {
    /** Returns cached config, may be null */
    T getConfig();

    void checkAndRefresh();
    void forceRefresh();

    void addOnConfigChangedListener(OnConfigChangedListener<T> listener);
    void removeOnConfigChangedListener(OnConfigChangedListener<T> listener);
    interface OnConfigChangedListener<T> {
        void onConfigChanged(T config);
    }

    void destroy();
}
