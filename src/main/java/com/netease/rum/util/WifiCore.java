/*
 * Answers network-state questions from the active network that ConnectivityManager reports,
 * reached through the context stored by init. init must run before any query: with no context,
 * getNetworkInfo returns null and every check below returns false. isConnectedWifi and
 * isConnectedMobile require the active network to be connected and of the matching type, while
 * isConnectNet only requires that an active network exists.
 */
package com.netease.rum.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 查询网络状态
 */
public class WifiCore {
    private static WifiCore sWifiCore = null;
    /**
     * Set by init and used only to look up the connectivity service; the singleton holds it for
     * its whole lifetime.
     */
    private Context mContext = null;
    private static final String TAG = "WifiCore";
    
    /**
     * Singleton
     */
    public static WifiCore getInstance() {
        if (sWifiCore == null) {
            sWifiCore = new WifiCore();
        }
        return sWifiCore;
    }
    
    private WifiCore() {
        
    }
    
    /**
     * 初始化
     */
    public void init(Context context) {
        this.mContext = context;
    }
    
    /**
     * Get network info
     */
    public NetworkInfo getNetworkInfo() {
        // Returns the active network, or null when no context is set, no network is active, or the
        // lookup throws.
        if (mContext == null) {
            return null;
        }
        NetworkInfo info = null;
        try {
            ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                info = conn.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "NetworkStatus [getNetworkInfo]= " + e);
        }
        return info;
    }
    
    
    /**
     * Judging wifi connection
     * 
     * @return boolean
     */
    public boolean isConnectedWifi() {
        boolean bResult = false;
        NetworkInfo info = getNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                bResult = true;
                LogUtil.i("RUM", "WifiCore [isConnectedWifi] info.isConnected=" + info.isConnected() + ", info.getType=" + info.getType());
            }
        }
        LogUtil.i("RUM", "WifiCore [isConnectedWifi] result=" + bResult);
        return bResult;
    }
    
    /**
     * Judging mobile network connection
     * 
     * @return boolean
     */
    public boolean isConnectedMobile() {
        NetworkInfo info = getNetworkInfo();
        if (info != null) {
            LogUtil.i("RUM", "WifiCore [isConnectedWifi] info.isConnected=" + info.isConnected() + ", info.getType=" + info.getType());
        }
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }
    
    /**
     * Whether the network is connected
     * 
     * @return boolean
     */
    public boolean isConnectNet() {
        NetworkInfo info = getNetworkInfo();
        if (info != null) {
            // True whenever any active network info exists, even if that network is not yet
            // connected.
            return  true;
        } else {
            return false;
            }
    }
}
