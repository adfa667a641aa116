/*
 * Reads a device-unique property through the MediaDrm framework on a background thread, hashes it,
 * and caches the hashes plus a status record in preference storage through Utils.
 * requestWvDeviceId records a start time, writes status "init" and starts a worker whose run calls
 * readWvDeviceId. Later, getWvDeviceId or the cached getters return whatever the worker stored,
 * and isTimedOut reports whether the configured wait has passed since the request. A disable flag,
 * kept both in a static field and in storage, stops both requesting and reading. Volatile statics
 * carry the timing state between callers and the worker thread.
 */
package com.netease.ntunisdk.modules.deviceinfo;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.base.utils.LogModule;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public class WvDeviceIdUtils implements Runnable
{
    private static final String TAG = "WvDeviceIdUtils";
    
    /**
     * UUID of the DRM scheme handed to the MediaDrm constructor; a device without that scheme
     * makes the constructor throw, which readWvDeviceId records as a "failed" status.
     */
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    /**
     * Wait in milliseconds used until setTimeoutMs is called, and restored when it receives a
     * negative value.
     */
    private static final long DEFAULT_TIMEOUT_MS = 2000;
    
    /**
     * Starts false on every process start, so requestWvDeviceId and getWvDeviceId also check the
     * stored flag to keep a disable across restarts.
     */
    private static volatile boolean sDisableWvDeviceId = false;
    /**
     * While false, isTimedOut returns true, so callers never wait on a request that was never
     * made.
     */
    private static volatile boolean sHasRequested = false;
    private static volatile long sRequestStartTimeMs = 0;
    private static volatile long sTimeoutMs = DEFAULT_TIMEOUT_MS;
    
    /**
     * Weak reference, so the worker thread does not keep the context alive; run does nothing once
     * it has been collected.
     */
    private WeakReference<Context> mRef;
    
    private WvDeviceIdUtils(Context context)
    {
        mRef = new WeakReference<>(context);
    }

    /**
     * Writes both the in-memory and the stored flag; re-enabling with false leaves the last stored
     * status as it was.
     */
    public static void setDisableWvDeviceId(Context context, boolean disable) {
        sDisableWvDeviceId = disable;
        Utils.spCacheBoolean(context, "wv_deviceid_disabled", disable);
        if (disable) {
            cacheStatus(context, "disabled", "");
        }
        LogModule.i(TAG, "setDisableWvDeviceId: " + disable);
    }

    public static boolean isDisableWvDeviceId() {
        return sDisableWvDeviceId;
    }

    /**
     * Zero is accepted and makes isTimedOut true right after a request; for example -5 becomes
     * 2000 and 500 stays 500.
     */
    public static void setTimeoutMs(long timeoutMs) {
        if (timeoutMs < 0) {
            sTimeoutMs = DEFAULT_TIMEOUT_MS;
        } else {
            sTimeoutMs = timeoutMs;
        }
        LogModule.i(TAG, "setTimeoutMs: " + sTimeoutMs);
    }

    public static long getTimeoutMs() {
        return sTimeoutMs;
    }

    /**
     * Every call that passes the checks resets the timing window and starts a new worker thread.
     */
    public static void requestWvDeviceId(Context context) {
        if (context == null) {
            LogModule.w(TAG, "requestWvDeviceId context is null");
            return;
        }

        if (sDisableWvDeviceId || Utils.spGetBoolean(context, "wv_deviceid_disabled", false)) {
            cacheStatus(context, "disabled", "");
            LogModule.i(TAG, "requestWvDeviceId skipped: disabled");
            return;
        }

        sRequestStartTimeMs = System.currentTimeMillis();
        sHasRequested = true;
        cacheStatus(context, "init", "");

        // The application context is passed so the worker holds no reference to the caller's
        // Activity or other short-lived context.
        Thread workerThread = new Thread(new WvDeviceIdUtils(context.getApplicationContext()));
        workerThread.setName("WvDeviceIdThread");
        workerThread.start();
    }

    /**
     * Measures elapsed time only and does not say whether the worker finished; with timeout 2000
     * and a request at 10000, it is false at 11500 and true at 12000.
     */
    public static boolean isTimedOut() {
        if (!sHasRequested) {
            return true;
        }
        return (System.currentTimeMillis() - sRequestStartTimeMs) >= sTimeoutMs;
    }

    public static String getCachedWvDeviceId(Context context) {
        return Utils.spGet(context, "wv_deviceid_cached");
    }

    /**
     * Returns "unknown" when disabled, or when nothing is cached yet because the worker is still
     * running, failed or never ran; the disabled path also rewrites the status.
     */
    public static String getWvDeviceId(Context context) {
        if (sDisableWvDeviceId || Utils.spGetBoolean(context, "wv_deviceid_disabled", false)) {
            cacheStatus(context, "disabled", "");
            return "unknown";
        }

        String deviceId = getCachedWvDeviceId(context);
        if (TextUtils.isEmpty(deviceId)) {
            return "unknown";
        }
        return deviceId;
    }

    public static String getCachedWvDeviceIdSha256(Context context) {
        return Utils.spGet(context, "wv_deviceid_sha256_cached");
    }
    
    
    /**
     * Runs on the worker thread; if the context has been collected it returns and the stored
     * status stays "init".
     */
    @Override
    public void run() {
        Context context = mRef.get();
        if (context == null) {
            return;
        }
        readWvDeviceId(context);
    }

    /**
     * Opens MediaDrm and reads the property bytes, then hashes them with SHA-256 to 64 hex
     * characters. It then hashes the UTF-8 bytes of that hex text with MD5 to 32 hex characters,
     * which become the device id. Any Throwable is stored as status "failed" with its class name
     * and message.
     */
    private static void readWvDeviceId(Context context) {
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] widevineDeviceId = mediaDrm.getPropertyByteArray("deviceUniqueId");
            // An empty or null property stores "failed" with "EmptyResult" and leaves earlier
            // cached ids untouched.
            if (widevineDeviceId == null || widevineDeviceId.length == 0) {
                cacheStatus(context, "failed", "EmptyResult");
                return;
            }

            String shaHex = digestHex("SHA-256", widevineDeviceId);
            String finalDeviceId = digestHex("MD5", shaHex.getBytes("UTF-8")).toLowerCase(Locale.US);
            
            Utils.spCache(context, "wv_deviceid_sha256_cached", shaHex);
            Utils.spCache(context, "wv_deviceid_cached", finalDeviceId);
            Utils.spCache(context, "wv_deviceid_update_time", String.valueOf(System.currentTimeMillis()));
            cacheStatus(context, "success", "");
            LogModule.i(TAG, "requestWvDeviceId success");
        } catch (Throwable e) {
            cacheStatus(context, "failed", e.getClass().getSimpleName() + ":" + e.getMessage());
            LogModule.w(TAG, "requestWvDeviceId failed: " + e.getMessage());
        } finally {
            // Release sits in finally so the MediaDrm object is freed on success, failure and the
            // early return; errors from release are swallowed so they cannot overwrite the status
            // already written.
            if (mediaDrm != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        mediaDrm.release();
                    } else {
                        mediaDrm.release();
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Every status write also refreshes the update time, and a null or empty error is stored as
     * "".
     */
    private static void cacheStatus(Context context, String status, String error) {
        Utils.spCache(context, "wv_deviceid_status", status);
        Utils.spCache(context, "wv_deviceid_error", TextUtils.isEmpty(error) ? "" : error);
        Utils.spCache(context, "wv_deviceid_update_time", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Throws if the algorithm name is unknown to MessageDigest; callers catch it as a failure.
     */
    static String digestHex(String algorithm, byte[] input) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        return bytesToHex(messageDigest.digest(input));
    }

    /**
     * Each byte becomes two characters, high nibble first. Masking with 0xFF maps negative bytes
     * to 0–255 so the shift yields 0–15; for example byte -1 gives "ff" and 10 gives "0a".
     */
    private static String bytesToHex(byte[] input) {
        char[] chars = new char[input.length * 2];
        for (int i = 0; i < input.length; i++) {
            int value = input[i] & 0xFF;
            chars[i * 2] = HEX_ARRAY[value >>> 4];
            chars[i * 2 + 1] = HEX_ARRAY[value & 0x0F];
        }
        return new String(chars);
    }
}
