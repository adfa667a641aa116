/*
 * Registers this SDK's two canary features with CanaryControl. Each Feature pairs a key with a
 * default branch, a canary branch and a description, and all of them are wrapped in one SDKInfo
 * that carries the base SDK name and version.
 */
package com.netease.ntunisdk.base.canary;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.canary.branch.AsyncInitCanaryBranch;
import com.netease.ntunisdk.base.canary.branch.AsyncInitDefaultBranch;
import com.netease.ntunisdk.base.canary.branch.CommonNetCanaryBranch;
import com.netease.ntunisdk.base.canary.branch.CommonNetDefaultBranch;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;

import java.util.ArrayList;
import java.util.List;

public class CanaryRegisterSDK {
    public static void register() {
        List<Feature> features = new ArrayList<>();
        features.add(new Feature(
                CanaryConstants.FEATURE_KEY_ASYNC_INIT,
                new AsyncInitDefaultBranch(),
                new AsyncInitCanaryBranch(),
                "Asynchronous initialization"
        ));
        // HTTPQueueConfig executes this feature. Its default branch yields false and its canary
        // branch yields true, so forwarding turns on only when the canary branch is the one run.
        features.add(new Feature(
                CanaryConstants.FEATURE_KEY_COMMON_NET,
                new CommonNetDefaultBranch(),
                new CommonNetCanaryBranch(),
                "CommonNet"
        ));

        // HTTPQueueConfig looks the features up under the same SDK name and keys.
        SDKInfo sdkInfo = new SDKInfo(CanaryConstants.SDK_NAME, SdkMgr.getBaseVersion(), features);
        CanaryControl.getInstance().registerSDK(sdkInfo);
    }
}
