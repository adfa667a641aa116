/*
 * Declares one method that runs a branch for a FeatureContext.
 */
package com.netease.ntunisdk.modules.canary.branch;

import com.netease.ntunisdk.modules.canary.model.FeatureContext;

/**
 * 功能分支接口
 */
public interface FeatureBranch {

    Object execute(FeatureContext ctx);

}
