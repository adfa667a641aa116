/*
 * Canary branch of the common_net feature; it logs one line and returns Boolean true, which
 * HTTPQueueConfig reads as forwarding enabled.
 */
package com.netease.ntunisdk.base.canary.branch;

import android.util.Log;

import com.netease.ntunisdk.modules.canary.branch.FeatureBranch;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;

public class CommonNetCanaryBranch implements FeatureBranch {

    private static final String TAG = "CommonNetCanaryBranch";

    @Override
    public Object execute(FeatureContext context) {
        Log.i(TAG, "Executing CommonNet canary branch (NEW VERSION)");
        return true;
    }
}
