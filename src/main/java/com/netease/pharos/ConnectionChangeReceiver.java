/*
 * On every broadcast it is registered for, whatever the intent carries, this receiver re-reads the
 * network state into the NetworkStatus singleton. The read runs synchronously inside onReceive.
 */
package com.netease.pharos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.pharos.network.NetworkStatus;

/**
 * Connectivity broadcast receiver: refreshes the network that Pharos reports.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkStatus.getInstance().onChanged();
    }
}
