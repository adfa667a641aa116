/*
 * Wraps calls to the external ProtocolManager singleton, passing region and user values to it and
 * showing the protocol page. The region and user calls catch any Throwable, so a missing or
 * failing protocol library turns them into no-ops.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.ntunisdk.external.protocol.ProtocolManager;

public class ProtocolHelper {

    private static ProtocolHelper instance = null;

    public static ProtocolHelper getInstance(){
        if(instance == null){
            synchronized (ProtocolHelper.class){
                if(instance == null){
                    instance = new ProtocolHelper();
                }
            }
        }
        return instance;
    }

    /**
     * An empty region is ignored rather than passed on.
     */
    public void setIpRegion2(String ipRegion) {
        if (TextUtils.isEmpty(ipRegion)) {
            return;
        }
        try {
            ProtocolManager.getInstance().setIpRegion(ipRegion);
        } catch (Throwable e) {
        }
    }

    /**
     * Clears the current user by setting both values to empty strings.
     */
    public void clearUser() {
        try {
            ProtocolManager.getInstance().setCurrentUser("", "");
        } catch (Throwable e) {
        }
    }

    /**
     * Removes the dots from the library's version string, parses the rest as an integer and
     * compares it with 480; any failure, such as a non-numeric part, is logged and gives false.
     */
    public static boolean isProtocolSupported() {
        boolean result = false;
        try {
            String protocolSdkVersionStr = ProtocolManager.getInstance().getVersion();
            protocolSdkVersionStr = protocolSdkVersionStr.replace(".", "");
            int protocolSdkVersion = Integer.parseInt(protocolSdkVersionStr);
            result = protocolSdkVersion >= 480;
        } catch (Throwable e) {
            Logger2.log(e);
        }
        return result;
    }

    /**
     * Uses the login record's style as the account region; a null record does nothing.
     */
    public void applyRegion(Activity activity, LoginInfo2 loginInfo) {
        if (loginInfo != null) {
            setAccountRegion2(activity, loginInfo.style);
        }
    }

    /**
     * The three-argument call with an empty market code is used when the version check passes,
     * otherwise the activity-only call.
     */
    public void showProtocol2(Activity activity, String appId, String channel, String ipRegion) {
        if (isProtocolSupported()) {
            String marketCode = "";
            ProtocolManager.getInstance().showProtocol(activity, marketCode, ipRegion);
        } else {
            ProtocolManager.getInstance().showProtocol(activity);
        }
    }

    public void setAccountRegion2(Activity activity, String style) {
        try {
            ProtocolManager.getInstance().setAccountRegion(style);
        } catch (Throwable e) {
        }
    }

    public void setGameRegion2(String style) {
        try {
            ProtocolManager.getInstance().setGameRegion(style);
        } catch (Throwable e) {
        }
    }
}
