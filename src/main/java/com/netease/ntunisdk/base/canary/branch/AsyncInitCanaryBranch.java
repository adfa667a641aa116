/*
 * Canary branch of the async_init feature, registered by CanaryRegisterSDK; executing it logs one
 * line and returns Boolean true whatever context it gets.
 */
package com.netease.ntunisdk.base.canary.branch;

import android.util.Log;

import com.netease.ntunisdk.modules.canary.branch.FeatureBranch;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;

public class AsyncInitCanaryBranch implements FeatureBranch {

    private static final String TAG = "AsyncInitCanaryBranch";

    @Override
    public Object execute(FeatureContext context) {
        Log.i(TAG, "Executing AsyncInit canary branch (NEW VERSION)");
        return true;
    }
}
