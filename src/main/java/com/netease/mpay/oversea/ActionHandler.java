/*
 * An ItemMatcher that takes results through send, can be released, and reports whether it is
 * active.
 */
package com.netease.mpay.oversea;

public interface ActionHandler extends ItemMatcher {

    void send(BaseResult result);

    void release();

    boolean isActive();

}
