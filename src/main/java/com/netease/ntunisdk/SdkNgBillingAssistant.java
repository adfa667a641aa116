/*
 * Acts as a second-level channel with no payment that declares share support and hands almost all
 * of its work to the ExtendFuncManager singleton. init sets the share feature and then registers
 * this instance with the manager. Resume and activity-result events are forwarded to the manager
 * with this instance and its context. Extend-function calls, with or without extra params, pass
 * through a channel filter before reaching the manager. Failures are answered with
 * ExtendCode.UNKNOWN_ERROR through extendFuncCall, but only when a channel was named.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.ngbillingassistant.ExtendCode;
import com.netease.ntunisdk.ngbillingassistant.ExtendFuncManager;

import java.util.Arrays;

import org.json.JSONObject;

public class SdkNgBillingAssistant extends SdkBase {

    private static final String TAG = "SdkNgBillingAssistant";
    private static final String CHANNEL = "ngbilling_assistant";
    private static final String SDK_VERSION = "1.1.0";

    public SdkNgBillingAssistant(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_SECOND_CHANNEL",1);//sdk是二级渠道
        setPropInt("INNER_MODE_NO_PAY", 1);//sdk没有支付功能
    }

    @Override
    public void init(OnFinishInitListener listener) {
        // The feature is set before the manager is initialised with this instance.
        setFeature("FEATURE_HAS_SHARE", true);
        UniSdkUtils.d(TAG, "init...");
        ExtendFuncManager.getInstance().init(this);
        listener.finishInit(0);
    }

    @Override
    public void login() {

        // Fixed placeholder uid and session, returned by the getters only while hasLogin() is
        // true.
        setPropStr("UIN", "SdkNgBillingAssistantUid");
        setPropStr("SESSION", "SdkNgBillingAssistantSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public void logout() {
    }

    @Override
    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    @Override
    public void sdkOnResume() {
        // Every resume is forwarded to the manager together with this instance and its context.
        ExtendFuncManager.getInstance().onResume(this, myCtx);
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        // The concatenation returns the same text as getSDKVersion().
        return "" + getSDKVersion();
    }

    @Override
    public void checkOrder(OrderInfo order) {
    }

    @Override
    public void openManager() {
    }

    @Override
    public void upLoadUserInfo() {
    }

    /**
     * methodId goes to the manager as-is, empty string included, and the manager decides how to
     * handle it.
     */
    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc: " + json);
        String channel = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            String methodId = jsonObject.optString("methodId");
            channel = jsonObject.optString("channel");

            //判断上报的渠道号是否一致，不是就直接return
            if (!TextUtils.isEmpty(channel) && !getChannel().equalsIgnoreCase(channel)) {
                return;
            }

            ExtendFuncManager.getInstance().extendFunc(methodId, jsonObject, this, myCtx);
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            // The request is parsed again to build the reply. If the first parse had failed,
            // channel is still empty and no reply is sent, so replies only follow errors raised
            // after the channel was read.
            if (!TextUtils.isEmpty(channel)) {
                //上报渠道存在的时候直接回调
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    jsonObject.put("respCode", ExtendCode.UNKNOWN_ERROR.getCode());
                    jsonObject.put("respMsg", ExtendCode.UNKNOWN_ERROR.getDescribe());
                    extendFuncCall(jsonObject.toString());
                } catch (Exception ex) {
                    UniSdkUtils.e(TAG, "extendFuncCall UNKNOWN_ERROR error: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Works the same as the single-argument overload, except that the extra params are passed on
     * to the manager. Arrays.toString prints "null" for a null array.
     */
    @Override
    public void extendFunc(String json, Object... params) {
        UniSdkUtils.i(TAG, "extendFunc: " + json + ", " + Arrays.toString(params));
        String channel = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            String methodId = jsonObject.optString("methodId");
            channel = jsonObject.optString("channel");

            //判断上报的渠道号是否一致，不是就直接return
            if (!TextUtils.isEmpty(channel) && !getChannel().equalsIgnoreCase(channel)) {
                return;
            }

            ExtendFuncManager.getInstance().extendFunc(methodId, jsonObject, this, myCtx, params);
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            if (!TextUtils.isEmpty(channel)) {
                //上报渠道存在的时候直接回调
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    jsonObject.put("respCode", ExtendCode.UNKNOWN_ERROR.getCode());
                    jsonObject.put("respMsg", ExtendCode.UNKNOWN_ERROR.getDescribe());
                    extendFuncCall(jsonObject.toString());
                } catch (Exception ex) {
                    UniSdkUtils.e(TAG, "extendFuncCall UNKNOWN_ERROR error: " + ex.getMessage());
                }
            }
        }
    }

    @Override
    protected String specialShareChannel(ShareInfo shareInfo) {

        // Claims the share only for channel 308, returning this channel's name. Every other share
        // channel gets an empty string.
        if (shareInfo.getShareChannel() == 308) {
            return getChannel();
        }

        return "";
    }

    @Override
    public void sdkOnRestart() {
    }

    @Override
    public void share(ShareInfo shareinfo) {
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results reach the manager unfiltered, with this instance and its context.
        ExtendFuncManager.getInstance().onActivityResult(requestCode, resultCode, data, this, myCtx);
    }

}
