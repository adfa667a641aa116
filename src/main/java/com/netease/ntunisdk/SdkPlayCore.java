/*
 * Turns a fixed set of feature modules (review, asset pack, in-app update) into an SdkBase channel
 * whose login, logout, order and user-info overrides are empty or return null. init calls onCreate
 * on every module, sets the init flag and the PLAY_CORE_ENABLE property, then reports success.
 * Activity results, resume, exit and extendFunc calls are passed to every module in array order,
 * but only once init has run.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.func.FuncAssetPack;
import com.netease.ntunisdk.func.FuncInAppUpdate;
import com.netease.ntunisdk.func.FuncInterface;
import com.netease.ntunisdk.func.FuncReview;

import java.util.Arrays;

import org.json.JSONObject;

public class SdkPlayCore extends SdkBase {
    private final static String TAG = "SdkPlayCore";
    private final static String CHANNEL = "play_core";
    private final static String VER = "2.1.0";

    /**
     * Set only by init and never cleared; it gates every forwarding method so no module gets a
     * callback before its onCreate.
     */
    private boolean init = false;

    /**
     * Each forwarding loop walks this array in this order, so review always sees an event before
     * asset pack and in-app update.
     */
    private final FuncInterface[] funcImplementations = new FuncInterface[]{
            new FuncReview(),
            new FuncAssetPack(),
            new FuncInAppUpdate()
    };

    public SdkPlayCore(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void init(OnFinishInitListener listener) {
        for (FuncInterface f : funcImplementations) {
            f.onCreate(this, myCtx);
        }

        init = true;

        SdkMgr.getInst().setPropInt("PLAY_CORE_ENABLE", 1);

        if (listener != null) {
            // Success code 0 is reported only after every module's onCreate has returned; a null
            // listener is accepted.
            listener.finishInit(0);
        }
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    protected String getUniSDKVersion() {
        // With VER "2.1.0" this returns "2.1.0(1)".
        return getSDKVersion() + "(1)";
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public void login() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void sdkOnActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results arriving before init are dropped, not queued.
        if (!init) {
            return;
        }

        for (FuncInterface f : funcImplementations) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void exit() {
        // onDestroy is skipped when init never ran, but super.exit runs either way.
        if (init) {
            for (FuncInterface f : funcImplementations) {
                f.onDestroy();
            }
        }

        super.exit();
    }

    @Override
    public void sdkOnResume() {
        if (init) {
            for (FuncInterface f : funcImplementations) {
                f.onResume();
            }
        }
    }

    @Override
    public void extendFunc(final String data) {
        UniSdkUtils.i(TAG, "extendFunc: " + data);
        if (!init) {
            UniSdkUtils.w(TAG, "sdk not init, will not exec.");
            return;
        }
        // Data that is not valid JSON throws before any module runs; an exception from one module
        // ends the loop, so later modules miss the call, and the error is only printed.
        try {
            JSONObject j = new JSONObject(data);
            for (FuncInterface f : funcImplementations) {
                f.extendFunc(j);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void extendFunc(final String data, Object... bundle) {
        UniSdkUtils.i(TAG, "extendFunc: " + data + ", " + Arrays.toString(bundle));
        if (!init) {
            UniSdkUtils.w(TAG, "sdk not init, will not exec.");
            return;
        }
        // Same handling as the single-argument form, with the bundle handed unchanged to each
        // module.
        try {
            JSONObject j = new JSONObject(data);
            for (FuncInterface f : funcImplementations) {
                f.extendFunc(j, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
