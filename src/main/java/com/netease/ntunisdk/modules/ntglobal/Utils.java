/*
 * Passes game, device and app identifiers to CanaryControl for initialization, skipped when the
 * base SDK version code is 204 or higher.
 */
package com.netease.ntunisdk.modules.ntglobal;

import android.content.Context;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.canary.CanaryControl;

import java.util.HashMap;
import java.util.Map;

public class Utils {
    public static void initializeCanaryControl(Context context) {
        try {
            if (SdkMgr.getBaseVersionCode() >= 204) {
                return;
            }

            // Game id and channel come from SDK properties and udid from the SDK instance;
            // platform is always Android.
            Map<String,String> params = new HashMap<>();
            params.put("gameId", SdkMgr.getInst().getPropStr("JF_GAMEID"));
            params.put("udid", SdkMgr.getInst().getUdid());
            params.put("appChannel", SdkMgr.getInst().getPropStr("APP_CHANNEL"));
            params.put("platform", "Android");
            params.put("packageName", context.getPackageName());
            params.put("base_version", SdkMgr.getBaseVersion());
            CanaryControl.getInstance().initialize(context, params);
        } catch (Throwable e) {
            UniSdkUtils.d("netease_global", "CanaryControl initialize exception: " + e.getMessage());
        }
    }
}
