/*
 * Singleton marker for steps handed to other modules. stop only writes a debug line naming the
 * answered step; the checker keeps no state.
 */
package com.netease.ntunisdk.base.utils;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Follows the steps that the base hands to other modules and waits for (check_enter, aidetect,
 * protocol): stop marks that a step's answer has come.
 */
public class LifeCycleChecker {
    private static final LifeCycleChecker sInst = new LifeCycleChecker();

    public static LifeCycleChecker getInst() {
        return sInst;
    }

    public void stop(String step) {
        UniSdkUtils.d("UniSDK LifeCycleChecker", "step answered: " + step);
    }
}
