/*
 * Default branch of the async_init feature, registered by CanaryRegisterSDK; executing it logs one
 * line and returns Boolean false regardless of context.
 */
package com.netease.ntunisdk.base.canary.branch;

import android.util.Log;

import com.netease.ntunisdk.modules.canary.branch.FeatureBranch;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;

public class AsyncInitDefaultBranch implements FeatureBranch {

    private static final String TAG = "AsyncInitDefaultBranch";

    @Override
    public Object execute(FeatureContext context) {
        Log.i(TAG, "Executing AsyncInit default branch");
        return false;
    }
}
