/*
 * Runs on the main thread one second after a connectivity broadcast. It reads the current network
 * type and, if it differs from the receiver's stored type, stores it and calls every listener.
 */
package com.netease.ntunisdk.core.httpdns.widget;

import com.netease.ntunisdk.core.security.DeviceInfoCache;

public final class NetworkStatusNotifier implements Runnable {
    public final NetUtils.NetworkChangedReceiver receiver;

    public NetworkStatusNotifier(NetUtils.NetworkChangedReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        int networkType = DeviceInfoCache.getNetworkTypeInt();
        // Repeated broadcasts with an unchanged type stop here.
        if (this.receiver.networkType == networkType) {
            return;
        }

        // remember the current network status
        this.receiver.networkType = networkType;

        // notify listeners while new network status detected; -1 means no network
        if (networkType == -1) {
            // Register and unregister calls through NetUtils only post tasks, so a callback that
            // adds or removes a listener doesn't change the set during this loop.
            for (NetUtils.OnNetworkStatusChangedListener listener : this.receiver.listeners) {
                listener.onDisconnected();
            }
        } else {
            for (NetUtils.OnNetworkStatusChangedListener listener : this.receiver.listeners) {
                listener.onConnected(networkType);
            }
        }
    }
}
