/*
 * The callback BatteryReceiver calls once per battery broadcast, each time with a newly built
 * BatteryInfo.
 */
package com.netease.unisdk.gmbridge5.receiver;

import com.netease.unisdk.gmbridge5.device.BatteryInfo;

public interface IBatteryChangeListener {
    void onBatteryChanged(BatteryInfo batteryInfo);
}
