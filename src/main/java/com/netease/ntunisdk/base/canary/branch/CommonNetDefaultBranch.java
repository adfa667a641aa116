/*
 * Default branch of the common_net feature; it logs one line and returns Boolean false, which
 * HTTPQueueConfig reads as forwarding disabled.
 */
package com.netease.ntunisdk.base.canary.branch;

import android.util.Log;

import com.netease.ntunisdk.modules.canary.branch.FeatureBranch;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;

public class CommonNetDefaultBranch implements FeatureBranch {

    private static final String TAG = "CommonNetDefaultBranch";

    @Override
    public Object execute(FeatureContext context) {
        Log.i(TAG, "Executing CommonNet default branch");
        return false;
    }
}
