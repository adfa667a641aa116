/*
 * Wraps a language index. getInstance builds a new object on every call, so instances are not
 * shared and should not be compared by identity.
 */
package com.netease.ntunisdk.ngplugin.common.dynamic;

/** The language whose dynamic texts are used, by the SDK's language index. */
public class DynamicTextLanguage {
    public final int index;

    private DynamicTextLanguage(int index) {
        this.index = index;
    }

    public static DynamicTextLanguage getInstance(int index) {
        return new DynamicTextLanguage(index);
    }
}
