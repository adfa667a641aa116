package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

public class DeviceStore extends AccountStoreBase {
    private volatile static DeviceStore instance;

    /**
     * Double-checked lazy singleton. The else branch that swaps instances on a storeName change only
     * runs if another thread sets instance between the two checks, so once created, a later
     * different storeName does not replace it.
     */
    public static DeviceStore getInstance(Context context, String storeName) {
        if(instance == null) {
            synchronized (DeviceStore.class) {
                if(instance == null) {
                    instance = new DeviceStore(context, storeName);
                } else {
                    if (storeName != null && !TextUtils.equals(storeName, instance.storeName)) {
                        instance = new DeviceStore(context, storeName);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Volatile so the lazily built cache is visible to other threads without taking the lock.
     */
    private volatile SecureBundle deviceCache;

    private DeviceStore(Context context, String storeName) {
        super(context, storeName);
    }

    public SecureBundle loadDevice() {
        if (deviceCache == null) {
            synchronized (DeviceStore.class) {
                if (deviceCache == null) {
                    // An empty stored value yields a fresh SecureBundle instead of attempting a
                    // restore.
                    String fingerStr = prefs.getString("device_restore", "");
                    if (TextUtils.isEmpty(fingerStr)) {
                        deviceCache = new SecureBundle();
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
    public synchronized void saveDevice(SecureBundle fingerSource) {
        this.deviceCache = fingerSource;
        byte[] encrypted = encrypt(secretKey, fingerSource.toBytes());
        prefs.edit()
                .putString("device_restore", DigestUtils.bytesToHex(encrypted))
                .apply();
    }


    /** Forgets the device, so the next request registers it again. */
    public synchronized void clearDevice() {
        deviceCache = null;
        prefs.edit().remove("device_restore").apply();
    }

    private SecureBundle restoreDevice(String deviceString) {
        byte[] byteStr = DigestUtils.hexToBytes(deviceString);
        // Hex text that cannot be decoded falls back to a fresh SecureBundle.
        if (byteStr == null) {
            return new SecureBundle();
        }
        return SecureBundle.fromBytes(decrypt(secretKey, byteStr));
    }

}
