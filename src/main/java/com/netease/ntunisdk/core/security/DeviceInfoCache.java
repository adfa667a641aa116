/*
 * Keeps one process-wide Context, set once by init, and uses it to read the connected network type
 * and to pass network listeners to NetUtils. Both getNetworkTypeInt and
 * NetworkManager.registerListener need init to have run first. Before that, the first returns -1
 * and the second does nothing.
 */
package com.netease.ntunisdk.core.security;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.ntunisdk.core.httpdns.widget.NetUtils;

/**
 * Device facts kept for the core library: the application context given at init, the current
 * network type, and the network change listeners.
 */
public class DeviceInfoCache {
    private static volatile Context sContext;

    public static void init(Context context) {
        // Only the first non-null context is kept, and later calls are ignored.
        if (context != null && sContext == null) {
            // The application context is kept when there is one, so an Activity passed in is not
            // held for the life of the process. A null result falls back to the context as given.
            Context app = context.getApplicationContext();
            sContext = app != null ? app : context;
        }
    }

    /**
     * The ConnectivityManager type of the connected network, -1 when there is none or before init.
     */
    public static int getNetworkTypeInt() {
        // The volatile field is read once into a local, so the null check and the later use see
        // the same value.
        Context context = sContext;
        if (context == null) {
            return -1;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected() ? info.getType() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    public static class NetworkManager {
        /**
         * An eagerly created singleton with no state of its own; it reads DeviceInfoCache's
         * context.
         */
        private static final NetworkManager sInstance = new NetworkManager();

        /** NetUtils' network listener, under the name the core library gives it. */
        public interface NetworkChangeListener extends NetUtils.OnNetworkStatusChangedListener {
        }

        public static NetworkManager getInstance() {
            return sInstance;
        }

        /**
         * Hands the listener every network type change seen by the connectivity receiver. Needs
         * init to have given a context; before that nothing is registered.
         */
        public void registerListener(NetworkChangeListener listener) {
            if (sContext == null) {
                return;
            }
            NetUtils.registerNetworkStatusChangedListener(sContext, listener);
        }
    }
}
