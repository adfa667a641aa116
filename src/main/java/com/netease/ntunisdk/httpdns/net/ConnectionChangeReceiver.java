/*
 * Forwards every broadcast it receives, whatever its action, to the NetworkStatus singleton
 * together with the receiving context.
 */
package com.netease.ntunisdk.httpdns.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Connectivity broadcast receiver: a network change drops the cached resolutions.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkStatus.getInstance().change(context);
    }
}
