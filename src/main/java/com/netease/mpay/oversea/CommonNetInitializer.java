/*
 * Initializes the CommonNet stack, then reads the canary "common_net" feature for the gate's key
 * and stores the result as CommonNetGate's grayHit flag. It also registers a listener so each
 * successful config update reads the flag again. An exception while reading sets grayHit to false,
 * and a failed update leaves the last value in place.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import com.netease.ntunisdk.evonet.CommonNet;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.ICanaryControl;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;

abstract class CommonNetInitializer {

    static void init(Context context, String gameId, boolean debug) {
        CommonNet.getInstance().newInit(context, gameId, 1, debug);

        syncGrayHit();
        listenConfig();
    }

    static void syncGrayHit() {
        try {
            // The key is whatever CommonNetGate.setGrayKey stored before this call, so a key set
            // after init takes effect only at the next config update.
            boolean hit = CanaryControl.getInstance().isFeatureEnabledSync(
                CommonNetGate.getGrayKey(), "common_net", new FeatureContext());
            CommonNetGate.setGrayHit(hit);
        } catch (Throwable t) {
            CommonNetGate.setGrayHit(false);
            Logger2.log(t);
        }
    }

    private static void listenConfig() {
        try {
            CanaryControl.getInstance().addConfigUpdateListener(new ICanaryControl.ConfigUpdateListener() {
                @Override
                public void onConfigUpdated() {
                    syncGrayHit();
                }

                @Override
                public void onConfigUpdateFailed(String reason) {
                    // no-op
                }
            });
        } catch (Throwable t) {
            Logger2.log(t);
        }
    }

}
