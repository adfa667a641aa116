/*
 * Wraps a booster app's SDK as a non-paying secondary channel. It records whether the game was
 * launched from the booster and answers four JSON extension methods. init and sdkOnNewIntent both
 * check the launching intent and store the result in the IS_LAUNCHED_FROM_BOOSTER property; once
 * fromBooster is true, neither checks again. extendFunc ignores requests for other channels,
 * dispatches on methodId and replies through extendFuncCall with respCode and result fields,
 * either at once or from the checkBoosting callback. Login, order, logout and exit methods do
 * nothing.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import booster.api.CheckCallback;

import com.gearup.booster.sdk.GUBooster;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkBoostersdk extends SdkBase {

    private static final String TAG = "UniSDK boostersdk";
    private static final String CHANNEL = "boostersdk";

    private static final String METHOD_BOOST = "boost";
    private static final String METHOD_CHECK_BOOSTING = "checkBoosting";
    private static final String METHOD_IS_BOOSTER_INSTALLED = "isBoosterInstalled";
    private static final String METHOD_NAVIGATE_DOWNLOAD_BOOSTER = "navigateDownloadBooster";

    /**
     * Latches to true once a checked intent came from the booster; while it is false, later
     * intents are checked again.
     */
    private boolean fromBooster;

    private static final String VERSION = "1.0.4";

    /**
     * 获得渠道名
     */
    public String getChannel() {
        return CHANNEL;
    }

    /**
     * 获得版本号
     */
    public String getSDKVersion() {
        return VERSION;
    }

    protected String getUniSDKVersion() {
        return VERSION;
    }

    public SdkBoostersdk(Context context) {
        super(context);

        fromBooster = false;
        setPropInt("INNER_MODE_NO_PAY", 1);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init ... ");
        if (!fromBooster) {
            // myCtx is cast to Activity, so this channel needs an Activity context; with any other
            // Context the cast throws ClassCastException.
            Activity activity = (Activity) myCtx;
            if (activity.getIntent() != null) {
                UniSdkUtils.i(TAG, "isLaunchedFromBooster...");
                fromBooster = GUBooster.isLaunchedFromBooster(activity.getIntent());
                SdkMgr.getInst().setPropInt("IS_LAUNCHED_FROM_BOOSTER", fromBooster ? 1 : 0);
            }
        }
        listener.finishInit(0);
    }

    @Override
    public void sdkOnNewIntent(Intent intent) {
        // Checks intents delivered after init, so a later launch from the booster still sets the
        // property to 1.
        if (!fromBooster) {
            UniSdkUtils.i(TAG, "isLaunchedFromBooster...");
            fromBooster = GUBooster.isLaunchedFromBooster(intent);
            SdkMgr.getInst().setPropInt("IS_LAUNCHED_FROM_BOOSTER", fromBooster ? 1 : 0);
        }
    }

    @Override
    public void login() {
        return;
    }

    @Override
    public String getLoginSession() {
        // Returns the string "not_login" before login and the SESSION property afterwards; login
        // here does nothing, so both values come from base-class state.
        if (!hasLogin()) {
            return "not_login";
        }

        return getPropStr("SESSION");
    }

    @Override
    public String getLoginUid() {
        // Returns an empty string, not null, when not logged in.
        if (!hasLogin()) {
            return "";
        }

        return getPropStr("UIN");
    }

    @Override
    public void checkOrder(OrderInfo order) {
        return;
    }

    @Override
    public void logout() {
        return;
    }

    @Override
    public boolean openExitView() {
        return true;
    }

    @Override
    public void exit() {
        return;
    }

    @Override
    public void openManager() {
        return;
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void extendFunc(String jsonStr) {
        String channel = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            channel = jsonObject.optString("channel");
            // Matching ignores case, so "BoosterSDK" is accepted; an empty or missing channel
            // never matches and is dropped without a reply.
            if (!getChannel().equalsIgnoreCase(channel)) {
                return;
            }
            UniSdkUtils.i(TAG, "extendFunc, json=" + jsonStr);
            String methodId = jsonObject.optString("methodId");
            if (METHOD_BOOST.equals(methodId)) {
                String gid = jsonObject.optString("gid");
                // boost and checkBoosting both need gid; a missing or empty gid gets respCode 2
                // and the booster is not called.
                if (TextUtils.isEmpty(gid)) {
                    jsonObject.put("respCode", 2);
                    jsonObject.put("respMsg", "gid required");
                    extendFuncCall(jsonObject.toString());
                } else {
                    boolean boost = GUBooster.boost((Activity) myCtx, gid);
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "succ");
                    // boost carries the booster's boolean result; respCode 0 only means the call
                    // was made.
                    jsonObject.put("boost", boost);
                    extendFuncCall(jsonObject.toString());
                }
            } else if (METHOD_CHECK_BOOSTING.equals(methodId)) {
                String gid = jsonObject.optString("gid");
                if (TextUtils.isEmpty(gid)) {
                    jsonObject.put("respCode", 2);
                    jsonObject.put("respMsg", "gid required");
                    extendFuncCall(jsonObject.toString());
                } else {
                    // Answered asynchronously: the callback writes its integer unchanged as
                    // checkResult into the same request object.
                    GUBooster.checkBoosting(myCtx, gid, new CheckCallback() {
                        @Override
                        public void onCheckBoosting(int i) {
                            try {
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "succ");
                                jsonObject.put("checkResult", i);
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);
                }
            } else if (METHOD_IS_BOOSTER_INSTALLED.equals(methodId)) {
                boolean boosterInstalled = GUBooster.isBoosterInstalled(myCtx);
                jsonObject.put("respCode", 0);
                jsonObject.put("respMsg", "succ");
                jsonObject.put("isBoosterInstalled", boosterInstalled);
                extendFuncCall(jsonObject.toString());
            } else if (METHOD_NAVIGATE_DOWNLOAD_BOOSTER.equals(methodId)) {
                // scene defaults to 0 when absent; this method sends no reply.
                int scene = jsonObject.optInt("scene", 0);
                GUBooster.navigateDownloadBooster((Activity) myCtx, scene);
            } else if (!TextUtils.isEmpty(channel)) {
                jsonObject.put("respCode", 1);
                jsonObject.put("respMsg", "methodId not exist");
                extendFuncCall(jsonObject.toString());
            }
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            if (!TextUtils.isEmpty(channel)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    jsonObject.put("respCode", 10000);
                    jsonObject.put("respMsg", "unknow error:" + e.getMessage());
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException e1) {
                    // just ignore
                }
            }
        }
    }

}
