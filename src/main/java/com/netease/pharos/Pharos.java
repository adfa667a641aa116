/*
 * Java front for a native network library loaded when the class loads. It keeps one shared
 * instance whose methods push device, network and account facts into native code as key/value
 * properties, then call native entry points for QoS, harbor probing and diagnosis. Each init call
 * runs internalInit, which calls nativeInit at most once and queues the base properties once; init
 * then registers, once, a default native callback that forwards every result to CallbackManager,
 * and sends the channel, cache and lifecycle properties once. Property batches run on a single
 * background thread when called from the main thread, and inline otherwise.
 */
package com.netease.pharos;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.pharos.network.NetworkStatus;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Pharos {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile Pharos sInstance = null;
    /**
     * One thread, so queued property batches run one at a time, in the order they were queued.
     */
    private static final ExecutorService INIT_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * One-shot guards: compareAndSet lets only the first caller through, even when threads race.
     */
    private final AtomicBoolean hasNativeInit = new AtomicBoolean(false);
    private final AtomicBoolean hasSetupProperty = new AtomicBoolean(false);
    private final AtomicBoolean hasInitProperty = new AtomicBoolean(false);
    /**
     * Held here until setAccountProperty pushes them; both stay empty strings until
     * updateAccountInfo gets non-empty values.
     */
    private volatile String roleId = "";
    private volatile String aid = "";
    private final CallbackManager callbackManager;
    /**
     * Read and written only inside the synchronized registerDefaultCallbacks.
     */
    private boolean hasRegisterDefaultCallback = false;
    /**
     * True from startQos until stopQos; the network-change handler set up in init calls reqQos
     * only while it is set.
     */
    private AtomicBoolean hasQos = new AtomicBoolean(false);


    private Pharos() {
        callbackManager = CallbackManager.getInstance();
    }

    public static Pharos getInstance() {
        if (sInstance == null) {
            synchronized (Pharos.class) {
                if (sInstance == null) {
                    sInstance = new Pharos();
                }
            }
        }
        return sInstance;
    }

    /**
     * Every call repeats internalInit and the registration check, but only the first call reaches
     * the background block, so later calls never update app_channel or cache_dir.
     */
    public synchronized void init(final Context context, final String channel) {
        final Context appContext = normalizeContext(context);
        internalInit(appContext);
        registerDefaultCallbacks();
        if (!hasInitProperty.compareAndSet(false, true)) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                setProperty("app_channel", channel);
                setCacheDir(appContext);
                // The native side receives the background state as "1" or "0", never as a boolean.
                setProperty("in_background", AppLifecycleListener.getInstance().isBackground() ? "1" : "0");

                // Keeps in_background current by re-reading the lifecycle state after each change
                // it reports.
                AppLifecycleListener.getInstance().addCallback(new Callback() {
                    @Override
                    public void onFinish(String result) {
                        Log.i("Pharos", "result:" + result);
                        boolean isBackground = AppLifecycleListener.getInstance().isBackground();
                        Log.i("Pharos", "isBackground:" + isBackground);
                        setProperty("in_background", isBackground ? "1" : "0");
                    }
                });

                // On each network change: refresh NetworkStatus, re-push the network properties,
                // then re-request QoS if a session is active.
                Utils.getNetworkInfoJson(new ModulesCallback() {
                    @Override
                    public void extendFuncCallback(String callfn, String code, String result) {
                        Log.i("Pharos", "result:" + result);
                        NetworkStatus.getInstance().onChanged();
                        setNetworkProperty(appContext);
                        if (hasQos.get()) reqQos();
                    }
                });
            }
        });
    }

    /**
     * getCanonicalPath can throw IOException, so the absolute path is tried next; if that also
     * fails, cache_dir is simply not set.
     */
    private void setCacheDir(Context context) {
        if (context == null) return;
        try {
            setProperty("cache_dir", context.getFilesDir().getCanonicalPath());
        } catch (Exception canonicalPathException) {
            try {
                setProperty("cache_dir", context.getFilesDir().getAbsolutePath());
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Prefers the application context so stored references outlive no Activity; null stays null,
     * and a context with no application context is returned as it is.
     */
    private static Context normalizeContext(Context context) {
        if (context == null) {
            return null;
        }
        Context applicationContext = context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }

    /**
     * Moves work off the main thread; on any other thread it runs synchronously, so properties are
     * set before the caller continues.
     */
    private static void runInBackground(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            INIT_EXECUTOR.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * NetworkStatus.init runs on every call; nativeInit and the base property batch run only on
     * the first.
     */
    public void internalInit(final Context context) {
        final Context appContext = normalizeContext(context);
        NetworkStatus.getInstance().init();
        if (hasNativeInit.compareAndSet(false, true)) {
            nativeInit();
        }
        if (!hasSetupProperty.compareAndSet(false, true)) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                setNetworkProperty(appContext);
                setProperty("country_code", Utils.getCountryCode());
                setProperty("timezone", Utils.getTimeZone());
                setProperty("areazone", Utils.getAreaZone());
                setProperty("udid", Utils.getUnisdkDeviceId());
                setProperty("transid", Utils.getTransId());
                setProperty("os_name", "android");
                setProperty("os_ver", String.valueOf(Build.VERSION.SDK_INT));
                setProperty("mobile_type", Build.MODEL);
                setProperty("unisdk_ver", "3.30.0");
            }
        });
    }

    /**
     * Picks local addresses by index: on wifi ips[0] becomes ip_local and ips[1] ip_local_v6; on
     * "4G" and the other cellular names ip_local is ips[3] and ip_local_v6 is ips[2]; any other
     * network clears both. A null context skips is_vpn and mcc_code.
     */
    private void setNetworkProperty(Context context) {
        String[] ips = Utils.getLocalIpAddress();
        LogUtil.d("ips", "ips:" + Arrays.toString(ips));

        String network = NetworkStatus.getInstance().getNetwork();
        setProperty("network", network);
        setProperty("network_type", NetworkStatus.getInstance().getNetworkType());
        if (context != null) setProperty("is_vpn", NetworkStatus.getInstance().getVPNStatus(context));

        // Case-insensitive, so "WIFI" and "wifi" take the same branch.
        if ("wifi".equalsIgnoreCase(network)) {
            setProperty("ip_local_v6", ips[1]);
            setProperty("ip_local", ips[0]);
        } else if ("mobile".equalsIgnoreCase(network) || "2G".equalsIgnoreCase(network) || "3G".equalsIgnoreCase(network)
                || "4G".equalsIgnoreCase(network) || "5G".equalsIgnoreCase(network)) {
            setProperty("ip_local_v6", ips[2]);
            setProperty("ip_local", ips[3]);
        } else {
            setProperty("ip_local_v6", "");
            setProperty("ip_local", "");
        }
        if (context != null) setProperty("mcc_code", Utils.getMCC(context));
    }


    /**
     * The flag is set before the native start, so a network change during startup already triggers
     * reqQos.
     */
    public synchronized void startQos(Context context, String json) {
        hasQos.set(true);
        setNetworkProperty(context);
        startQos(json);
    }

    /**
     * The callback is installed before the session starts, so no early result is missed.
     */
    public synchronized void startQos(Context context, String json, Callback callback) {
        setQosCallback(callback);
        startQos(context, json);
    }

    public synchronized void queryQos(String json, Callback callback) {
        setQosCallback(callback);
        queryQos(json);
    }

    /**
     * The flag is cleared only after the native stop has been requested.
     */
    public synchronized void stopQos(Context context, String json) {
        stopQos(json);
        hasQos.set(false);
    }

    /**
     * A null context or empty json logs and returns without calling native code; a null callback
     * leaves whatever harbor callback was set before.
     */
    public void startHarbor(Context context, String json, HarborCallback callback) {
        if (context == null || TextUtils.isEmpty(json)) {
            Log.e("Pharos", "params error!!!");
            return;
        }

        if (callback != null) setHarborCallback(callback);
        setNetworkProperty(context);
        harbor(json);
    }

    /**
     * Missing arguments return silently. The requestId is written into the probe JSON and
     * registered with CallbackManager before the native call, so the result that comes back
     * through the default callback can be matched to this callback. If the put fails, the error is
     * logged and the probe is still sent.
     */
    public void diagnose(String requestId, JSONObject probeJson, Callback callback) {
        if (callback == null || TextUtils.isEmpty(requestId) || probeJson == null) {
            return;
        }
        try {
            probeJson.put("requestId", requestId);
        } catch (Exception e) {
            Log.e("Pharos", "diagnose put requestId error:" + e);
        }
        CallbackManager.getInstance().registerCallback(callback, 0, requestId, probeJson);
        Pharos.getInstance().diagnose(probeJson.toString());
    }

    /**
     * Null or empty arguments keep the old value; nothing reaches native code until
     * setAccountProperty runs.
     */
    public void updateAccountInfo(String newRoleId, String newAid) {
        if (!TextUtils.isEmpty(newRoleId)) roleId = newRoleId;
        if (!TextUtils.isEmpty(newAid)) aid = newAid;
    }

    /**
     * Pushes the current values, which may still be empty strings.
     */
    public void setAccountProperty() {
        setProperty("role_id", roleId);
        setProperty("aid", aid);
    }

    /**
     * Entries with an empty or null key or value are skipped, not sent as blanks.
     */
    public synchronized void setExtraProperty(Map<String, String> extraProperty) {
        if (extraProperty == null) return;
        for (Map.Entry<String, String> entry : extraProperty.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    public void registerCallback(Callback callback, int needVerify, String requestId, JSONObject url) {
        callbackManager.registerCallback(callback, needVerify, requestId, url);
    }

    /**
     * The flag keeps native code from receiving a second default callback when init runs again.
     */
    public synchronized void registerDefaultCallbacks() {
        if (hasRegisterDefaultCallback) {
            return;
        }
        hasRegisterDefaultCallback = true;
        setCallback(new Callback() {
            @Override
            public void onFinish(final String jsonString) {
                LogUtil.d("PharosDefaultCallback", "onFinish:" + jsonString);
                callbackManager.dispatchCallback(jsonString);
            }
        });
    }

    public void setDiagnoseClientLogCallback(ClientLogCallback callback) {
        CallbackManager.getInstance().setDiagnoseClientLogCallback(callback);
    }

    public native int traceroute(String[] ips);

    public native void getSpeedTestConfig(String json);

    public native void setCallback(Callback callback);

    public native void setHarborCallback(HarborCallback callback);

    public native void harbor(String json);

    public native void setLogCallback(Callback callback);

    public native void setClientLogCallback(ClientLogCallback callback);

    public native void setNetlagCallback(NetLagCallback callback);

    public native void netlag(String json);

    public native void cancelNetlag();

    public native void netlags(String json);

    public native void cancelNetlags(String ids);

    public native void setNetlagsCallback(Callback callback);

    public native void setQosCallback(Callback callback);

    public native void startQos(String json);

    public native void reqQos();

    public native void queryQos(String json);

    public native void stopQos(String json);

    public native void diagnose(String json);

    public native void setNetWorkChangedCallback(NetworkChangedCallback callback);

    public native void onNetWorkChanged(String json);

    public native void setProperty(String key, String value);

    public native void nativeInit();

    public native String getVersion();

    public int getVersionCode() {
        return 3300;
    }

    static {
        // Runs when the class first loads; if the library cannot load, that first use fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("pharos");
    }
}
