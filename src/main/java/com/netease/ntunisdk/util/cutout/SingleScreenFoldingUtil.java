/*
 * Holds only the listener type through which CutoutUtil.initUtil reports its result.
 */
package com.netease.ntunisdk.util.cutout;

/**
 * The screen-shape set-up that CutoutUtil.initUtil runs before the cutout is read.
 */
public class SingleScreenFoldingUtil {
    public interface OnInitFinishLister {
        void onFinish(boolean initSuccess);
    }
}
