/*
 * Passes the product's own on/off switch for a feature to a branch as a string; the no-argument
 * constructor means the product has no switch.
 */
package com.netease.ntunisdk.modules.canary.model;

/**
 * 功能上下文：携带产品开关状态，传给功能分支
 */
public class FeatureContext {

    /**
     * "1" on, "0" off, null when the product has no switch for the feature.
     */
    private final String productSwitchEnabled;

    public FeatureContext() {
        this(null);
    }

    public FeatureContext(String productSwitchEnabled) {
        this.productSwitchEnabled = productSwitchEnabled;
    }

    public String getProductSwitchEnabled() {
        return productSwitchEnabled;
    }
}
