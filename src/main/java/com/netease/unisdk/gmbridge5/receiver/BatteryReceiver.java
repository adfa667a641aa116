/*
 * Turns each ACTION_BATTERY_CHANGED broadcast into a fresh BatteryInfo and passes it to the
 * listener given at construction; other actions and a null listener are ignored.
 */
package com.netease.unisdk.gmbridge5.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.netease.unisdk.gmbridge5.device.BatteryInfo;

/**
 * Hands each ACTION_BATTERY_CHANGED to its listener as a BatteryInfo.
 */
public class BatteryReceiver extends BroadcastReceiver {
    private final IBatteryChangeListener mListener;

    public BatteryReceiver(IBatteryChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()) || mListener == null) {
            return;
        }
        BatteryInfo info = new BatteryInfo();
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scales the level to a percentage, so level 45 on a scale of 50 gives 90. Integer
        // division rounds down, and a missing level or a non-positive scale gives -1.
        info.batteryLevel = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
        // A broadcast without a status extra reports BATTERY_STATUS_UNKNOWN.
        info.batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        mListener.onBatteryChanged(info);
    }
}
