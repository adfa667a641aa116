/*
 * Declares one notification method, onWebClose, with no arguments.
 */
package com.netease.unisdk.gmbridge5;

/**
 * Told when the GM page closes.
 */
public interface IWebCloseListener {
    void onWebClose();
}
