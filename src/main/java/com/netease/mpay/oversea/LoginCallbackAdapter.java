/*
 * Gives empty bodies for the login callback methods, so a subclass overrides only the events it
 * handles.
 */
package com.netease.mpay.oversea;

public abstract class LoginCallbackAdapter extends LoginCallbackAdapter2 {
    public void onResult(String fromFloat, String sdkVersion, MinorStatusInfo minorStatusInfo) {
    }

    public void onIndex(int index) {
    }

    @Override
    public void onDialogFinish(User user) {
    }

    @Override
    public void onLoginSuccess(User user) {
    }

    @Override
    public void onUserLogout() {
    }

}
