/*
 * Device facts serialized to JSON for the GM page; the battery fields stay -1 until a reading is
 * copied in.
 */
package com.netease.unisdk.gmbridge5.device;

import org.json.JSONObject;

/**
 * What the GM page may learn of the device (csa/info).
 */
public class DeviceInfo {
    public String model;
    public String brand;
    public String osVersion;
    public String appVersion;
    public String packageName;
    public String networkType;
    public int batteryLevel = -1;
    public int batteryStatus = -1;

    public String toJson() {
        try {
            return new JSONObject().put("model", model).put("brand", brand).put("os_version", osVersion)
                    .put("app_version", appVersion).put("package_name", packageName).put("network_type", networkType)
                    .put("battery_level", batteryLevel).put("battery_status", batteryStatus).toString();
        } catch (Exception e) {
            // Any JSON failure yields an empty object instead of null, so callers always get
            // parseable text; a null string field simply drops its key.
            return "{}";
        }
    }
}
