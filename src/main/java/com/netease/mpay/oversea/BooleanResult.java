/*
 * Serializable wrapper that holds one boolean outcome, set when the object is built.
 */
package com.netease.mpay.oversea;

public class BooleanResult extends BaseSerializable {
    public BooleanResult(boolean v) {
        success = v;
    }

    public boolean success;
}
