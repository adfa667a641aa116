/*
 * Singleton cache of the network name and subtype. onChanged refreshes it from two synchronous
 * deviceInfo queries, and the getters read it without locking. The VPN flag is not cached; it is
 * queried from ConnectivityManager on each call. init and ConnectionChangeReceiver both lead into
 * onChanged, so the getters return "unknown" until one of them has run.
 */
package com.netease.pharos.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import com.netease.pharos.LogUtil;
import com.netease.pharos.Utils;

import org.json.JSONObject;

/**
 * The current network as Pharos reports it to the native library: the network name (wifi, 2g ...
 * 5g, none), its subtype and whether a VPN carries it. The values are read from the deviceInfo
 * module on init and on every change.
 */
public class NetworkStatus {
    private static final String TAG = "NetworkStatus";
    /**
     * Created eagerly with the class, so getInstance needs no locking and every caller shares one
     * state.
     */
    private static final NetworkStatus sInstance = new NetworkStatus();

    /**
     * Volatile, so getters on other threads see the last values onChanged wrote without taking its
     * lock.
     */
    private volatile String mNetwork = "unknown";
    private volatile String mNetworkType = "unknown";

    private NetworkStatus() {
    }

    public static NetworkStatus getInstance() {
        return sInstance;
    }

    public void init() {
        onChanged();
    }

    /**
     * Reads the network again; a module that does not answer leaves "unknown".
     */
    public synchronized void onChanged() {
        // The method is synchronized, so concurrent refreshes, such as a broadcast arriving during
        // init, write the pair one refresh at a time.
        String network = Utils.callDeviceInfo("getNetworkType");
        mNetwork = TextUtils.isEmpty(network) ? "unknown" : network;
        String type = "";
        try {
            String info = Utils.callDeviceInfo("getNetworkInfoJson");
            if (!TextUtils.isEmpty(info)) {
                // Only the getSubtypeName key of the info JSON is used. Malformed JSON is logged
                // and treated like a missing subtype.
                type = new JSONObject(info).optString("getSubtypeName");
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "network info: " + e);
        }
        // Without a subtype, the type repeats the network name: network "wifi" with no subtype
        // gives type "wifi", and a module that does not answer gives "unknown" for both.
        mNetworkType = TextUtils.isEmpty(type) ? mNetwork : type;
        LogUtil.d(TAG, "network=" + mNetwork + ", type=" + mNetworkType);
    }

    public String getNetwork() {
        return mNetwork;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    /**
     * "1" when the active network runs through a VPN, else "0".
     */
    public String getVPNStatus(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No connectivity service or no active network counts as no VPN, and so does any
            // exception, such as a missing permission.
            Network active = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "1" : "0";
        } catch (Exception e) {
            LogUtil.w(TAG, "vpn status: " + e);
            return "0";
        }
    }
}
