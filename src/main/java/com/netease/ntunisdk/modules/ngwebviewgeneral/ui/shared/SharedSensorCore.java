/*
 * Tracks the screen rotation by using accelerometer events only as a trigger. On each event it
 * polls a rotation provider, and when the value differs from the stored one it stores it and
 * notifies the listener, flagging the first detection. The public constructor polls the default
 * display through the window manager, while the package constructor accepts any provider. Callers
 * register and unregister the same listener instance with a SensorManager, and the last stored
 * rotation can be read at any time through the getter.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ModelAdapterUtil;

/**
 * 传感器逻辑实现。
 * <p>
 * 内部通过 {@link RotationProvider} 抽象出旋转角获取能力：
 * - 完整传感器实现：从 {@link android.view.Display} 读取（需要 Context）
 * - 同包内可通过构造方法传入自定义的旋转角获取方式
 */
public class SharedSensorCore {

    private static final String TAG = "SharedSensorCore";

    /**
     * 旋转角未初始化状态
     */
    public static final int ROTATION_UNSET = 999;

    /**
     * 屏幕旋转回调
     */
    public interface OnRotationChanged {
        /**
         * 屏幕旋转角发生变化或首次探测到
         *
         * @param rotation 实际旋转角
         * @param isFirstDetect 是否首次探测到旋转角
         */
        void onRotationChanged(int rotation, boolean isFirstDetect);
    }

    /**
     * 获取当前屏幕旋转角的抽象。
     */
    interface RotationProvider {
        /**
         * 返回当前屏幕旋转角。
         * 若暂时无法获取，返回 {@link SharedSensorCore#ROTATION_UNSET}。
         */
        int getDisplayRotation();
    }

    private final RotationProvider rotationProvider;
    private final OnRotationChanged listener;

    /**
     * Volatile so that reads through getCurrentRotation see the latest value written by the sensor
     * callback; it starts at ROTATION_UNSET, which lies outside the 0 to 3 Display rotation
     * constants.
     */
    private volatile int rotation = ROTATION_UNSET;

    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The accelerometer values themselves are ignored; each event only prompts a fresh
            // poll of the display rotation.
            int currentRotation = rotationProvider.getDisplayRotation();
            // An unavailable rotation keeps the stored value and fires no callback.
            if (currentRotation == ROTATION_UNSET) {
                return;
            }
            // When the device check returns true, the value is never updated, so rotation stays
            // ROTATION_UNSET and the listener is never called.
            if (rotation != currentRotation && !ModelAdapterUtil.isProblemDeviceOrMulator()) {
                // Computed before the assignment: unset then 1 reports (1, true), a later 1 then 3
                // reports (3, false), and repeated 3s report nothing.
                boolean isFirstDetect = rotation == ROTATION_UNSET;
                rotation = currentRotation;
                NgWebviewLog.d(TAG, "onSensorChanged rotation=" + rotation + " wasUnset=" + isFirstDetect);
                if (listener != null) {
                    listener.onRotationChanged(rotation, isFirstDetect);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * 构造方法
     */
    SharedSensorCore(RotationProvider rotationProvider, OnRotationChanged listener) {
        this.rotationProvider = rotationProvider;
        this.listener = listener;
    }

    /**
     * 构造方法：完整传感器实现，从 Display 读取旋转角（需要 Context）。
     *
     * @param context activity上下文
     * @param listener 旋转回调
     */
    public SharedSensorCore(final Context context, OnRotationChanged listener) {
        this(new RotationProvider() {
            @Override
            public int getDisplayRotation() {
                if (context == null) {
                    NgWebviewLog.w(TAG, "getDisplayRotation context is null, skip");
                    return ROTATION_UNSET;
                }
                // Any exception during the lookup maps to ROTATION_UNSET, the same result as a
                // null context, window manager or display.
                try {
                    WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    if (wm == null || wm.getDefaultDisplay() == null) {
                        NgWebviewLog.w(TAG, "getDisplayRotation windowManager or display is null, skip");
                        return ROTATION_UNSET;
                    }
                    return wm.getDefaultDisplay().getRotation();
                } catch (Exception e) {
                    NgWebviewLog.w(TAG, "getDisplayRotation exception: " + e.getMessage());
                    return ROTATION_UNSET;
                }
            }
        }, listener);
    }

    /**
     * 注册加速度传感器监听
     *
     * @param sensorManager 设备传感器管理对象
     */
    public void register(SensorManager sensorManager) {
        if (sensorManager == null) {
            return;
        }
        // Only the accelerometer drives polling, so without one no events arrive and rotation
        // stays unset.
        Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (defaultSensor == null) {
            NgWebviewLog.e(TAG, "TYPE_ACCELEROMETER not available");
            return;
        }
        sensorManager.registerListener(sensorEventListener, defaultSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * 取消注册加速度传感器监听
     *
     * @param sensorManager 设备传感器管理对象
     */
    public void unregister(SensorManager sensorManager) {
        if (sensorManager == null) {
            return;
        }
        // Removes this listener from every sensor it was registered for on that manager.
        sensorManager.unregisterListener(sensorEventListener);
    }

    /**
     * 获取当前屏幕角度，未探测到时返回 {@link #ROTATION_UNSET}
     */
    public int getCurrentRotation() {
        return rotation;
    }

    /**
     * 获取 SensorEventListener
     */
    public SensorEventListener getSensorEventListener() {
        // Returns the same instance that register uses, so a caller that registers it directly
        // shares the stored rotation and must unregister that instance.
        return sensorEventListener;
    }
}
