package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

public class DeviceStore extends AccountStoreBase {
    private volatile static DeviceStore instance;

    /**
     * Double-checked lazy singleton. The else branch that swaps instances on a scope change only
     * runs if another thread sets instance between the two checks, so once created, a later
     * different scope does not replace it.
     */
    public static DeviceStore getInstance(Context context, String scope) {
        if(instance == null) {
            synchronized (DeviceStore.class) {
                if(instance == null) {
                    instance = new DeviceStore(context, scope);
                } else {
                    if (scope != null && !TextUtils.equals(scope, instance.scope)) {
                        instance = new DeviceStore(context, scope);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Volatile so the lazily built cache is visible to other threads without taking the lock.
     */
    private volatile ExLoginSource deviceCache;

    private DeviceStore(Context context, String scope) {
        super(context, scope);
    }

    public ExLoginSource getDevice() {
        if (deviceCache == null) {
            synchronized (DeviceStore.class) {
                if (deviceCache == null) {
                    // An empty stored value yields a fresh ExLoginSource instead of attempting a
                    // restore.
                    String fingerStr = prefs.getString("device_restore", "");
                    if (TextUtils.isEmpty(fingerStr)) {
                        deviceCache = new ExLoginSource();
                    } else {
                        deviceCache = restoreDevice(fingerStr);
                    }
                }
            }
        }
        return deviceCache;
    }

    /**
     * Updates the cache before persisting; the apply() write happens asynchronously.
     */
    public synchronized void saveDevice(ExLoginSource fingerSource) {
        this.deviceCache = fingerSource;
        byte[] encrypted = encrypt(cryptKey, fingerSource.toBytes());
        prefs.edit()
                .putString("device_restore", HexCodec.bytesToHex(encrypted))
                .apply();
    }


    private ExLoginSource restoreDevice(String deviceString) {
        byte[] byteStr = HexCodec.hexToBytes(deviceString);
        // Hex text that cannot be decoded falls back to a fresh ExLoginSource.
        if (byteStr == null) {
            return new ExLoginSource();
        }
        return ExLoginSource.fromBytes(decrypt(cryptKey, byteStr));
    }

}
