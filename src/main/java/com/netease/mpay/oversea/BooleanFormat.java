/*
 * Turns a boolean into the string flag "1" for true or "0" for false.
 */
package com.netease.mpay.oversea;

public abstract class BooleanFormat {

    public static String toFlag(boolean isTrue) {
        return "" + (isTrue ? 1 : 0);
    }
}
