/*
 * Main-thread task that removes a listener from the shared receiver and unregisters it from the
 * system once the last listener is gone.
 */
package com.netease.ntunisdk.core.httpdns.widget;

import android.content.Context;

public final class NetworkUnregisterTask implements Runnable {
    public final NetUtils.NetworkChangedReceiver receiver;
    public final NetUtils.OnNetworkStatusChangedListener listener;
    public final Context context;

    public NetworkUnregisterTask(NetUtils.NetworkChangedReceiver receiver, NetUtils.OnNetworkStatusChangedListener listener, Context context) {
        this.receiver = receiver;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public final void run() {
        final int sizeBefore = this.receiver.listeners.size();
        this.receiver.listeners.remove(this.listener);
        final int sizeAfter = this.receiver.listeners.size();
        // Only the one-to-empty change unregisters, and removing a listener that was never added
        // changes nothing, so the receiver isn't unregistered twice. The stored network type stays
        // until the next first registration resets it.
        if (sizeBefore == 1 && sizeAfter == 0) {
            this.context.unregisterReceiver(NetworkReceiverHolder.RECEIVER);
        }
    }
}
