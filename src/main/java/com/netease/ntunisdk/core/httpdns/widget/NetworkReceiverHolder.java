/*
 * Holds the single receiver that every register, unregister and notify task works on.
 */
package com.netease.ntunisdk.core.httpdns.widget;

public abstract class NetworkReceiverHolder {
    public static final NetUtils.NetworkChangedReceiver RECEIVER = new NetUtils.NetworkChangedReceiver();
}
