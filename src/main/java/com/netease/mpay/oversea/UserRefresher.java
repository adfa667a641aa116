/*
 * Refreshes the current user's account data. The constructor reads the current login from the
 * login store. refresh reruns a TOKEN login as a REFRESH action, with user_id, token and, when
 * known, account_type. On success it reads the login from the store again, and builds the User for
 * the callback from that login's type and nickname and the new login info. Failures and errors
 * call onFailure. An expired login calls onLogout. With no stored login, refresh fails at once.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import java.util.ArrayList;

public class UserRefresher {
    protected Activity activity;
    protected LoginInfo session;

    public UserRefresher(Activity activity) {
        this.activity = activity;
        AccountInfoRequest accountInfoRequest = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId());
        // Read once here. refresh works from this copy until a successful refresh reads the store
        // again.
        this.session = accountInfoRequest.getLoginStore().getCurrentLogin();
    }

    public void refresh(final RefreshCallback callback) {
        LoginInfo loginInfo = this.session;
        if (loginInfo == null) {
            if (callback != null) {
                callback.onFailure();
                return;
            }
            return;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("user_id", this.session.uid));
        arrayList.add(new NameValuePair("token", this.session.token));
        LoginPlatform loginPlatform = this.session.type;
        LoginPlatform loginPlatform2 = LoginPlatform.UNKNOWN;
        // account_type is sent as the numeric code and left out for UNKNOWN.
        if (loginPlatform != loginPlatform2) {
            arrayList.add(new NameValuePair("account_type", this.session.type.getCode() + ""));
        }
        String gameId = SdkContext.getInstance().getGameId();
        LoginTask2 loginTask2 = new LoginTask2(this.activity, gameId, AuthInfo.create(LoginPlatform.TOKEN, this.session.account, null, null, null, true, ActionType.REFRESH, arrayList), false, new LoginCallback() {
            @Override
            public void onSuccess(String str, LoginInfo2 loginInfo2, boolean z) {
                UserRefresher userRefresher = UserRefresher.this;
                // Reads the current login again after the task succeeds, so the callback gets the
                // stored login's type and nickname.
                userRefresher.session = new AccountInfoRequest(userRefresher.activity, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
                LoginInfo loginInfo3 = UserRefresher.this.session;
                if (loginInfo3 != null) {
                    // The stored login's type replaces the state in the result; with no stored
                    // login, the result's own state is kept.
                    loginInfo2.state = loginInfo3.type;
                }
                RefreshCallback refreshCallback = callback;
                if (refreshCallback != null) {
                    LoginInfo loginInfo4 = UserRefresher.this.session;
                    // The nickname comes from the stored login and is null when there is none; the
                    // state is passed as its order.
                    refreshCallback.onSuccess(new User(loginInfo2.id, loginInfo2.icon, loginInfo4 != null ? loginInfo4.nickname : null, loginInfo2.state.getOrder(), str, loginInfo2.email, loginInfo2.minorStatus, loginInfo2.style, LoginPlatform.toCodes(loginInfo2.loginTypes), loginInfo2.region));
                }
            }

            @Override
            public void onFailure(int i, ErrorInfo errorInfo) {
                RefreshCallback refreshCallback = callback;
                if (refreshCallback != null) {
                    refreshCallback.onFailure();
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                RefreshCallback refreshCallback = callback;
                if (refreshCallback != null) {
                    refreshCallback.onFailure();
                }
            }

            @Override
            public void onLoginExpired(ErrorInfo errorInfo) {
                RefreshCallback refreshCallback = callback;
                if (refreshCallback != null) {
                    refreshCallback.onLogout();
                }
            }
        });
        loginTask2.execute();
    }
}
