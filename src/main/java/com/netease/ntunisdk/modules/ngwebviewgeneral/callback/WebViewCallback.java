/*
 * Declares the string-based events a web view host reports: page open, load end or failure,
 * messages to native code with a callback id, closing, JavaScript to run, tips clicks, logging and
 * control.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.callback;

public interface WebViewCallback {
    void open(String inUrl, String inTarget);
    void loadEnd(String inUrl, String inTarget);
    void loadFailed(String inUrl, int inErrorCode, String inErrorMessage);
    void notifyNative(String inMessage, String inCallbackId);
    void surveyNotifyNative(String inMessage, String inCallbackId);
    void close(String inUrl, String inTarget, String inClosedState, String inCallbackId);
    void executeJS(String inJsCode);
    void clickTips();
    void log(String inMessage);
    void control(String inString);
}
