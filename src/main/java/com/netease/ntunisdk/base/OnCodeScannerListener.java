/*
 * Callback taking a scanner's finish code and result text, set by setCodeScannerListener.
 */
package com.netease.ntunisdk.base;

public interface OnCodeScannerListener {
    void codeScannerFinish(int code, String result);
}
