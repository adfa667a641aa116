/*
 * Registration record of one SDK: its name, its version and the features it puts under canary
 * control.
 */
package com.netease.ntunisdk.modules.canary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 注册信息：名称、版本与其灰度功能列表
 */
public class SDKInfo {

    private final String sdkName;
    private final String version;
    private final List<Feature> features;

    public SDKInfo(String sdkName, String version, List<Feature> features) {
        this.sdkName = sdkName;
        this.version = version;
        // A null list becomes an empty one, so getFeatures never returns null; a list that is
        // passed in is stored as is, not copied.
        this.features = features != null ? features : new ArrayList<Feature>();
    }

    public String getSdkName() {
        return sdkName;
    }

    public String getVersion() {
        return version;
    }

    public List<Feature> getFeatures() {
        return features;
    }
}
