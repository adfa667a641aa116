/*
 * Declares one method that takes no arguments and returns nothing.
 */
package com.netease.unisdk.gmbridge5;

/**
 * The game's way to fetch a new GM token; it answers with GmBridge.setGenTokenResponse.
 */
public interface ITokenRequest {
    void doRequest();
}
