/*
 * Helpers for network-related strings, plus a process-wide connectivity watcher. Listeners are
 * added and removed by tasks posted to the main looper, so the shared listener set only changes on
 * the main thread. The shared receiver is registered with the system when the first listener
 * arrives and unregistered when the last one leaves. On a connectivity broadcast it reads the
 * network type again one second later and reports a changed type to every listener.
 */
package com.netease.ntunisdk.core.httpdns.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Locale;

public class NetUtils {

    /**
     * Callbacks run on the main thread, and only when the network type differs from the one last
     * seen; onDisconnected stands for type -1.
     */
    public interface OnNetworkStatusChangedListener {

        void onConnected(int networkType);

        void onDisconnected();
    }

    public static final class NetworkChangedReceiver extends BroadcastReceiver {

        public static final int DEFAULT_NETWORK_TYPE;

        /**
         * Last network type seen; set when the first listener registers and updated by
         * NetworkStatusNotifier.
         */
        public int networkType;
        /**
         * Set semantics mean a listener registered twice is kept once and called once per change.
         */
        public final HashSet<OnNetworkStatusChangedListener> listeners = new HashSet<>();

        static {
            DEFAULT_NETWORK_TYPE = 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Each broadcast posts its own notifier, so a burst of broadcasts runs several;
                // only those that read a type different from the stored one notify.
                new Handler(Looper.getMainLooper()).postDelayed(new NetworkStatusNotifier(this), 1000);
            }
        }
    }

    public static String base64Encode(String str) {
        if (str == null)
            return null;
        try {
            // Encodes the default-charset bytes with flag 8 (Base64.URL_SAFE), strips newlines,
            // then percent-encodes as UTF-8; the catch falls back to the single-argument encode,
            // which uses the platform default encoding.
            return URLEncoder.encode(Base64.encodeToString(str.getBytes(), 8).replace("\n", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return URLEncoder.encode(Base64.encodeToString(str.getBytes(), 8).replace("\n", ""));
        }
    }

    public static String getHost(String url) {
        String host = "";
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            Logging.logStacktrace(e);
        } catch (Exception e) {
            Logging.logStacktrace(e);
        }
        return host;
    }

    public static void registerNetworkStatusChangedListener(Context context, OnNetworkStatusChangedListener listener) {
        try {
            NetworkChangedReceiver receiver = NetworkReceiverHolder.RECEIVER;
            if (listener != null) {
                // Null listeners are ignored; the add happens later on the main thread, so the
                // listener may not be registered yet when this returns.
                new Handler(Looper.getMainLooper()).post(new NetworkRegisterTask(receiver, listener, context));
            }
        } catch (Throwable t) {
            Logging.logStacktrace(t);
        }
    }

    public static String toLowerCase(String str) {
        if (!TextUtils.isEmpty(str)) {
            // Locale.ENGLISH keeps the result independent of the device locale; null or empty
            // input comes back unchanged.
            return str.toLowerCase(Locale.ENGLISH);
        }

        return str;
    }

    public static void unregisterNetworkStatusChangedListener(Context context, OnNetworkStatusChangedListener listener) {
        try {
            NetworkChangedReceiver receiver = NetworkReceiverHolder.RECEIVER;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new NetworkUnregisterTask(receiver, listener, context));
            }
        } catch (Throwable t) {
            Logging.logStacktrace(t);
        }
    }
}
