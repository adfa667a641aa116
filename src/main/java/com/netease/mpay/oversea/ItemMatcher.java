/*
 * Tests whether a value matches a given result event.
 */
package com.netease.mpay.oversea;

public interface ItemMatcher {
    public boolean matches(Object value, BaseResult event);
}
