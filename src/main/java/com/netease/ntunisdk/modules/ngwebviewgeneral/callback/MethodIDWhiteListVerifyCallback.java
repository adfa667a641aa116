/*
 * Delivers the result of a whitelist check as one of two calls that take no arguments.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.callback;

/**
 * The answer of the whitelist check that a page's execute_extend_func request goes through.
 */
public interface MethodIDWhiteListVerifyCallback {
    void onVerifySuccess();

    void onVerifyFailed();
}
