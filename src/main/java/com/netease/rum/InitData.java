/*
 * Lazily created singleton holding device and session identifiers, exposed through plain getters
 * and setters. init passes the context to Util.getUniqueData. mImei, mImsi and mMacAddr are
 * public, so they can also be assigned directly. The private fields change only through their
 * setters.
 */
package com.netease.rum;

import android.content.Context;

import com.netease.rum.util.Util;

public class InitData {
    private static InitData sInitData;
    public String mImei = null;
    public String mImsi = null;
    private String mUdid = null;
    /**
     * Starts as an empty string rather than null, so getmTransid returns a non-null value until
     * something sets it to null.
     */
    private String mTransid = "";
    private String mUnisdkDeviceId = null;
    public String mMacAddr = null;
    private String mLocalIp = null;


    /**
     * Private, so getInstances is the only way to obtain an instance.
     */
    private InitData() {

    }

    /**
     * The first call creates the instance; every later call returns that same object.
     */
    public static InitData getInstances() {
        if (sInitData == null) {
            sInitData = new InitData();
        }
        return sInitData;
    }

    /**
     * Takes no other action; it returns nothing and stores no value in this class itself.
     */
    public void init(Context context) {
        Util.getUniqueData(context);
    }

    public String getmImei() {
        return mImei;
    }

    public void setmImei(String mImei) {
        this.mImei = mImei;
    }

    public String getmImsi() {
        return mImsi;
    }

    public void setmImsi(String mImsi) {
        this.mImsi = mImsi;
    }

    public String getmUdid() {
        return mUdid;
    }

    public void setmUdid(String mUdid) {
        this.mUdid = mUdid;
    }

    public String getmTransid() {
        return mTransid;
    }

    public void setmTransid(String mTransid) {
        this.mTransid = mTransid;
    }

    public String getmUnisdkDeviceId() {
        return mUnisdkDeviceId;
    }

    public void setmUnisdkDeviceId(String mUnisdkDeviceId) {
        this.mUnisdkDeviceId = mUnisdkDeviceId;
    }

    public String getmMacAddr() {
        return mMacAddr;
    }

    public void setmMacAddr(String mMacAddr) {
        this.mMacAddr = mMacAddr;
    }

    public String getmLocalIp() {
        return mLocalIp;
    }

    public void setmLocalIp(String mLocalIp) {
        this.mLocalIp = mLocalIp;
    }
}
