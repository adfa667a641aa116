/*
 * Registers and unregisters a SharedSensorCore with the system sensor service for automatic
 * rotation. A non-null sensorManager marks a started rotator. start sets it, stop unregisters but
 * keeps it so restart can register again, and release unregisters and clears it. start, restart,
 * stop and release each return early when turnOffDuringLoading is true.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedSensorCore;

/**
 * 传感器横竖屏自动旋转辅助类。
 */
public class ProxySensorRotator {

    private static final String TAG = "ProxySensorRotator";

    private static final int MIN_SDK = 14;

    private final Activity context;
    private final SharedSensorCore sensorCore;
    private SensorManager sensorManager;

    public ProxySensorRotator(Activity context, SharedSensorCore.OnRotationChanged onRotationChanged) {
        this.context = context;
        this.sensorCore = new SharedSensorCore(context, onRotationChanged);
    }

    /** 直接传入 SensorCore 的构造 */
    ProxySensorRotator(Activity context, SharedSensorCore sensorCore) {
        this.context = context;
        this.sensorCore = sensorCore;
    }

    public SharedSensorCore getSensorCore() {
        return sensorCore;
    }

    public boolean isRegistered() {
        return sensorManager != null;
    }

    public void start(boolean turnOffDuringLoading) {
        // Already started or turned off for loading, so a second registration is avoided.
        if (sensorManager != null || turnOffDuringLoading) return;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorCore.register(sensorManager);
    }

    public void restart(boolean turnOffDuringLoading) {
        // Only a rotator that start has already set up re-registers; one never started stays off.
        if(sensorManager == null || turnOffDuringLoading) return;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorCore.register(sensorManager);
    }

    public void stop(boolean turnOffDuringLoading) {
        if (sensorManager == null || turnOffDuringLoading) return;
        // sensorManager is kept so restart can register the core again.
        sensorCore.unregister(sensorManager);
    }

    public void release(boolean turnOffDuringLoading) {
        if (sensorManager == null || turnOffDuringLoading) {
            NgWebviewLog.d(TAG, "release skipped, sensor not registered or turned off");
            return;
        }
        sensorCore.unregister(sensorManager);
        sensorManager = null;
    }
}
