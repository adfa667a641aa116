/*
 * BaseResult with one public boolean flag, which is false unless the constructor is given one.
 */
package com.netease.mpay.oversea;

public class FlaggedResult extends BaseResult {
    public boolean flag;

    public FlaggedResult() {
        super();
        this.flag = false;
    }

    public FlaggedResult(boolean flag) {
        super();
        this.flag = flag;
    }
}
