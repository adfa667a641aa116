/*
 * Holds the device-block setting read from JSON. A missing key gives need_block_device 0 and mode
 * 1, and a null object gives the same pair.
 */
package com.netease.mpay.oversea;

import org.json.JSONObject;

public class DeviceBlockConfig {
    public int needBlockDevice;
    public int mode;

    public DeviceBlockConfig(int needBlockDevice, int mode) {
        this.needBlockDevice = needBlockDevice;
        this.mode = mode;
    }

    public static DeviceBlockConfig parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            int needBlockDevice = jsonObject.optInt("need_block_device", 0);
            int mode = jsonObject.optInt("mode", 1);
            return new DeviceBlockConfig(needBlockDevice, mode);
        }
        return new DeviceBlockConfig(0, 1);
    }
}
