/*
 * A plain holder filled by BatteryReceiver, where batteryLevel is 0 to 100 or -1 when unknown and
 * batteryStatus is a BatteryManager status code.
 */
package com.netease.unisdk.gmbridge5.device;

/**
 * The battery as the last ACTION_BATTERY_CHANGED told it: level in percent and the
 * BatteryManager status.
 */
public class BatteryInfo {
    public int batteryLevel;
    public int batteryStatus;

    @Override
    public String toString() {
        return "BatteryInfo{level=" + batteryLevel + ", status=" + batteryStatus + "}";
    }
}
