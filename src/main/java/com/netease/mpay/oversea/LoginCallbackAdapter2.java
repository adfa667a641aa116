/*
 * Empty-bodied base for login callbacks: it implements MpayLoginCallback and Callback<String> with
 * no-op methods, so a subclass overrides only the events it handles. It also carries one autoClose
 * flag, false until set, which a caller can set fluently because the setter returns this.
 */
package com.netease.mpay.oversea;

public  abstract  class LoginCallbackAdapter2 implements MpayLoginCallback, Callback<String> {

    private boolean autoClose = false;

    /**
     * Returns this, so the flag can be set in the same expression that creates the anonymous
     * subclass.
     */
    public LoginCallbackAdapter2 setAutoClose(boolean requirement){
        autoClose = requirement;
        return this;
    }

    public boolean isAutoClose(){
        return autoClose;
    }

    @Override
    public void onFailure(int i, String s, int i1) {

    }

    public void onError(int i, String s, int i1) {

    }

    @Override
    public void onLoginSuccess(User user) {
    }

    public void onOrderResult(LoginInfo loginInfo) {

    }

    @Override
    public void onDialogFinish(User user) {

    }

    @Override
    public void onUserLogout() {

    }

    public void onCancel() {

    }

    public void onBack() {

    }

    /** The user asked for the default login page instead (the scan page's "more"). */
    public void onDefaultLogin() {

    }

    public void onShareResult(LoginInfo2 loginInfo2) {

    }

    @Override
    public void onScanFinish(int i, String s) {

    }

    @Override
    public void onFinish(String s) {

    }

    public void onAccountSwitched(String oldUserId, User newUser) {

    }
}
