/*
 * Receives a list of SkuDetailsInfo, set by setQuerySkuDetailsListener.
 */
package com.netease.ntunisdk.base;

import java.util.List;

public interface OnQuerySkuDetailsListener {
    void querySkuDetailsFinished(List<SkuDetailsInfo> skuDetails);
}
