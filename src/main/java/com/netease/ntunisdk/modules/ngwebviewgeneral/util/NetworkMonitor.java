package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 网络监测工具类（单例）
 *
 * 功能：
 * 1. 检测网络类型（WIFI / 2G / 3G / 4G / 5G / ETHERNET / UNKNOWN / NONE）
 * 2. 检测网络状态（CONNECTED / DISCONNECTED）
 * 3. 通过 NetworkCallback 实时监听网络变化，自动更新缓存
 *
 * 使用方式：
 * 1. 调用 {@link #init(Context)} 初始化
 * 2. 任意位置通过 {@link #getInstance()} 获取实例，调用对应方法查询当前状态
 */
public class NetworkMonitor {

    private static final String TAG = "NetworkMonitor";

    /**
     * 网络类型枚举
     */
    public enum NetworkType {
        /** Wi-Fi 网络 */
        WIFI("Wi-Fi"),
        /** 移动网络 - 5G */
        MOBILE_5G("5G"),
        /** 移动网络 - 4G */
        MOBILE_4G("4G"),
        /** 移动网络 - 3G */
        MOBILE_3G("3G"),
        /** 移动网络 - 2G */
        MOBILE_2G("2G"),
        /** 以太网 */
        ETHERNET("Ethernet"),
        /** 未知网络 */
        UNKNOWN("Unknown"),
        /** 无网络 */
        NONE("None");

        private final String value;

        NetworkType(String value) {
            this.value = value;
        }

        /**
         * 获取网络类型的展示字符串
         *
         * @return 网络类型字符串
         */
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * 网络状态枚举
     */
    public enum NetworkStatus {
        /** 已连接 */
        CONNECTED("connected"),
        /** 未连接 */
        DISCONNECTED("disconnected");

        private final String value;

        NetworkStatus(String value) {
            this.value = value;
        }

        /**
         * 获取网络状态的展示字符串
         *
         * @return 网络状态字符串
         */
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    // ==================== 单例相关 ====================

    private static volatile NetworkMonitor sInstance;

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    // ==================== 缓存状态 ====================

    private volatile NetworkType mCachedNetworkType = NetworkType.UNKNOWN;
    private volatile boolean mIsConnected = false;
    /** 是否已初始化 */
    private volatile boolean mIsInitialized = false;

    private NetworkMonitor() {
    }

    /**
     * 获取 NetworkMonitor 单例实例
     *
     * @return NetworkMonitor 实例
     */
    public static NetworkMonitor getInstance() {
        if (sInstance == null) {
            synchronized (NetworkMonitor.class) {
                if (sInstance == null) {
                    sInstance = new NetworkMonitor();
                }
            }
        }
        return sInstance;
    }

    // ==================== 初始化 ====================

    /**
     * 初始化网络监测
     * <p>
     * 初始化时会立即同步检测一次网络状态，并注册网络回调以监听后续变化
     * </p>
     *
     * @param context 上下文
     */
    public void init(Context context) {
        // A second call is a no-op until release() resets the flag; if the connectivity service
        // was missing, the flag stays false and a later call retries.
        if (mIsInitialized) {
            return;
        }

        // 使用 ApplicationContext 避免内存泄漏
        mContext = context.getApplicationContext();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without the manager nothing is registered and the monitor stays uninitialized, so
        // getNetworkType() keeps returning UNKNOWN.
        if (mConnectivityManager == null) {
            return;
        }

        // 同步检测一次当前网络状态
        refreshNetworkState();
        registerNetworkCallback();
        // Set last, so getNetworkType() reports UNKNOWN rather than a half-filled cache while init
        // is still running.
        mIsInitialized = true;
    }

    // ==================== 网络回调注册 ====================

    /**
     * 注册网络状态回调，实时监听网络变化并更新缓存
     */
    private void registerNetworkCallback() {
        // The default-network callback follows only the network the system routes through, so
        // transitions between Wi-Fi and cellular surface as capability changes on one callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android 7.0+ 注册默认网络回调
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    mIsConnected = true;
                    refreshNetworkType();
                }

                @Override
                public void onLost(Network network) {
                    mIsConnected = false;
                    mCachedNetworkType = NetworkType.NONE;
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    // A capability change is only delivered for a live default network, so it also
                    // counts as connected and re-reads the transport.
                    mIsConnected = true;
                    refreshNetworkType();
                }
            };
            // A failed registration is swallowed; the cache then keeps the value from the initial
            // sync check and never updates.
            try {
                mConnectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
            } catch (Exception ignored) {
            }
        } else {
            // Android 7.0 以下使用 NetworkRequest 方式注册
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    mIsConnected = true;
                    refreshNetworkType();
                }

                @Override
                public void onLost(Network network) {
                    // With a request-based callback, losing one matching network re-reads the
                    // active network, since another one may still be up.
                    refreshNetworkState();
                }
            };
            try {
                // Only networks that claim internet capability trigger this callback.
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                mConnectivityManager.registerNetworkCallback(networkRequest, mNetworkCallback);
            } catch (Exception ignored) {
            }
        }
    }

    // ==================== 内部方法：刷新网络状态 ====================

    /**
     * 同步刷新网络连接状态
     */
    private void refreshNetworkState() {
        if (mConnectivityManager == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = mConnectivityManager.getActiveNetwork();
                if (network == null) {
                    mIsConnected = false;
                    mCachedNetworkType = NetworkType.NONE;
                    return;
                }
                NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
                if (capabilities == null) {
                    mIsConnected = false;
                    mCachedNetworkType = NetworkType.NONE;
                    return;
                }
                // On M and later, any active network with capabilities counts as connected,
                // without checking validation or internet capability.
                mIsConnected = true;
            } else {
                NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
                mIsConnected = activeNetwork != null && activeNetwork.isConnected();
            }

            // The type is read again by refreshNetworkType(), which queries the active network a
            // second time and may see a newer one.
            if (mIsConnected) {
                refreshNetworkType();
            } else {
                mCachedNetworkType = NetworkType.NONE;
            }
        } catch (Exception e) {
            mIsConnected = false;
            mCachedNetworkType = NetworkType.UNKNOWN;
        }
    }

    /**
     * 同步刷新网络类型
     */
    private void refreshNetworkType() {
        if (mConnectivityManager == null || mContext == null) {
            mCachedNetworkType = NetworkType.UNKNOWN;
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 先检查网络连接有效性，避免在无网络时做无效的网络类型查询
                Network network = mConnectivityManager.getActiveNetwork();
                if (network == null) {
                    mCachedNetworkType = NetworkType.NONE;
                    return;
                }
                NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
                if (capabilities == null) {
                    mCachedNetworkType = NetworkType.NONE;
                    return;
                }

                // Order matters: a network with several transports is classed by the first match,
                // Wi-Fi before cellular before Ethernet.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    mCachedNetworkType = NetworkType.WIFI;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    mCachedNetworkType = getMobileNetworkType();
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    mCachedNetworkType = NetworkType.ETHERNET;
                } else {
                    mCachedNetworkType = NetworkType.UNKNOWN;
                }
            } else {
                // 低版本通过 NetworkInfo 检查连接并获取类型
                NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    mCachedNetworkType = NetworkType.NONE;
                    return;
                }
                int type = activeNetwork.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    mCachedNetworkType = NetworkType.WIFI;
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    mCachedNetworkType = getMobileNetworkType();
                } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                    mCachedNetworkType = NetworkType.ETHERNET;
                } else {
                    mCachedNetworkType = NetworkType.UNKNOWN;
                }
            }
        } catch (Exception e) {
            mCachedNetworkType = NetworkType.UNKNOWN;
        }
    }

    /**
     * 获取移动网络的具体类型（2G/3G/4G/5G）
     *
     * @return 移动网络类型
     */
    private NetworkType getMobileNetworkType() {
        if (mContext == null) {
            return NetworkType.UNKNOWN;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return NetworkType.UNKNOWN;
            }
            int networkType;
            // getDataNetworkType reports the bearer for data; the older getNetworkType is used
            // below N.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                networkType = telephonyManager.getDataNetworkType();
            } else {
                networkType = telephonyManager.getNetworkType();
            }
            switch (networkType) {
                // 5G
                case TelephonyManager.NETWORK_TYPE_NR:
                    return NetworkType.MOBILE_5G;
                // 4G
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN is cellular data carried over Wi-Fi and is grouped with 4G here.
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return NetworkType.MOBILE_4G;
                // 3G
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return NetworkType.MOBILE_3G;
                // 2G
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NetworkType.MOBILE_2G;
                default:
                    return NetworkType.UNKNOWN;
            }
        } catch (Exception e) {
            return NetworkType.UNKNOWN;
        }
    }

    // ==================== 公开查询方法 ====================

    /**
     * 获取当前网络类型
     *
     * @return 网络类型
     */
    public NetworkType getNetworkType() {
        // Before init, or after release, the type is UNKNOWN regardless of the cached value.
        if (!mIsInitialized) {
            return NetworkType.UNKNOWN;
        }
        return mCachedNetworkType;
    }

    /**
     * 获取当前网络类型的展示字符串
     *
     * @return 网络类型字符串值
     */
    public String getNetworkTypeValue() {
        return getNetworkType().getValue();
    }

    /**
     * 获取当前网络状态
     *
     * @return 网络状态
     */
    public NetworkStatus getNetworkStatus() {
        return mIsConnected ? NetworkStatus.CONNECTED : NetworkStatus.DISCONNECTED;
    }

    /**
     * 获取当前网络状态的展示字符串
     *
     * @return 网络状态字符串值
     */
    public String getNetworkStatusValue() {
        return getNetworkStatus().getValue();
    }

    /**
     * 判断网络是否已连接
     *
     * @return true:已连接，false:未连接
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * 获取当前网络状态信息（包含网络类型和网络状态）
     *
     * @return 网络状态信息
     */
    public NetworkState getNetworkState() {
        return new NetworkState(mCachedNetworkType, getNetworkStatus());
    }

    // ==================== 内部数据类 ====================

    /**
     * 网络状态信息封装类
     * <p>
     * 包含网络类型和网络状态，可用于一次性获取全部网络信息
     * </p>
     */
    public static class NetworkState {
        /** 网络类型 */
        public final NetworkType networkType;
        /** 网络状态 */
        public final NetworkStatus currentStatus;

        public NetworkState(NetworkType networkType, NetworkStatus currentStatus) {
            this.networkType = networkType;
            this.currentStatus = currentStatus;
        }

        /**
         * 获取网络类型的展示字符串
         *
         * @return 网络类型字符串
         */
        public String getNetworkTypeValue() {
            return networkType.getValue();
        }

        /**
         * 获取网络状态的展示字符串
         *
         * @return 网络状态字符串
         */
        public String getCurrentStatusValue() {
            return currentStatus.getValue();
        }

        @Override
        public String toString() {
            return "NetworkState{" +
                    "networkType=" + networkType +
                    ", currentStatus=" + currentStatus +
                    '}';
        }

        /**
         * 将网络状态信息转换为 JSON 字符串
         *
         * @return JSON 格式字符串
         */
        public String toJson() {
            return "{\"networkType\":\"" + networkType.getValue() +
                    "\",\"currentStatus\":\"" + currentStatus.getValue() + "\"}";
        }
    }

    // ==================== 释放资源 ====================

    /**
     * 释放资源，解除网络回调注册
     * <p>
     * 应在不再需要网络监测时调用，避免内存泄漏
     * </p>
     */
    public void release() {
        if (mConnectivityManager != null && mNetworkCallback != null) {
            try {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            } catch (Exception ignored) {
            }
        }
        mNetworkCallback = null;
        mConnectivityManager = null;
        mContext = null;
        mIsInitialized = false;
    }
}
