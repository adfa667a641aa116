/*
 * Immutable record of one feature under canary control: its key, the branch used by default, the
 * branch used for the canary group, and a free-text description. Callers pick between the two
 * branches; the description has no getter.
 */
package com.netease.ntunisdk.modules.canary.model;

import com.netease.ntunisdk.modules.canary.branch.FeatureBranch;

/**
 * 灰度功能：功能键名、默认分支与灰度分支
 */
public class Feature {

    private final String featureKey;
    private final FeatureBranch defaultBranch;
    private final FeatureBranch canaryBranch;
    private final String description;

    public Feature(String featureKey, FeatureBranch defaultBranch, FeatureBranch canaryBranch, String description) {
        this.featureKey = featureKey;
        this.defaultBranch = defaultBranch;
        this.canaryBranch = canaryBranch;
        this.description = description;
    }

    public String getFeatureKey() {
        return featureKey;
    }

    public FeatureBranch getDefaultBranch() {
        return defaultBranch;
    }

    public FeatureBranch getCanaryBranch() {
        return canaryBranch;
    }
}
