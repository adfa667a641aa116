/*
 * Main-thread task that adds a listener to the shared receiver. Only for the first listener does
 * it also record the current network type as a baseline and register the receiver for connectivity
 * broadcasts.
 */
package com.netease.ntunisdk.core.httpdns.widget;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.netease.ntunisdk.core.security.DeviceInfoCache;

public final class NetworkRegisterTask implements Runnable {
    public final NetUtils.NetworkChangedReceiver receiver;
    public final NetUtils.OnNetworkStatusChangedListener listener;
    public final Context context;

    public NetworkRegisterTask(NetUtils.NetworkChangedReceiver receiver, NetUtils.OnNetworkStatusChangedListener listener, Context context) {
        this.receiver = receiver;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public final void run() {
        final int sizeBefore = this.receiver.listeners.size();
        this.receiver.listeners.add(this.listener);
        final int sizeAfter = this.receiver.listeners.size();
        // Comparing sizes detects the empty-to-one change; a duplicate listener leaves the size
        // unchanged, so the receiver is not registered twice. With the baseline stored, only a
        // type different from the one at registration gets reported.
        if (sizeBefore == 0 && sizeAfter == 1) {
            this.receiver.networkType = DeviceInfoCache.getNetworkTypeInt();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this.context.registerReceiver(NetworkReceiverHolder.RECEIVER, filter);
        }
    }
}
