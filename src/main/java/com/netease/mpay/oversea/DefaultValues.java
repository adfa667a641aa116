/*
 * Holds the shared NONE placeholder string, which is not final.
 */
package com.netease.mpay.oversea;

public abstract class DefaultValues {
    public static String NONE_VALUE = "NONE";
}
