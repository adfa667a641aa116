/*
 * Gives every WebViewCallback method an empty body, so a subclass overrides only the events it
 * cares about and ignores the rest; being abstract, it must be subclassed before use.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.callback;

public abstract class WebViewCallbackAdapter implements WebViewCallback {

    @Override
    public void open(String inUrl, String inTarget) {}

    @Override
    public void loadEnd(String inUrl, String inTarget) {

    }

    @Override
    public void loadFailed(String inUrl, int inErrorCode, String inErrorMessage) {

    }

    @Override
    public void notifyNative(String inMessage, String inCallbackId) {

    }

    @Override
    public void surveyNotifyNative(String inMessage, String inCallbackId) {

    }

    @Override
    public void close(String inUrl, String inTarget, String inClosedState, String inCallbackId) {

    }

    @Override
    public void executeJS(String inJsCode) {

    }

    @Override
    public void clickTips() {

    }

    @Override
    public void log(String inMessage) {

    }

    @Override
    public void control(String inString) {

    }

    /**
     * Not part of WebViewCallback, so it is reachable only through a WebViewCallbackAdapter
     * reference; the default again does nothing.
     */
    public void executeExtendFunc(String inMessage){

    }
}
