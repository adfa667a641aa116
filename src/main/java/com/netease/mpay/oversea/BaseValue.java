/*
 * Abstract holder for one public, mutable string set by subclass constructors.
 */
package com.netease.mpay.oversea;

public abstract class BaseValue {

    public String value;

    protected BaseValue(String value) {
        this.value = value;
    }
}
