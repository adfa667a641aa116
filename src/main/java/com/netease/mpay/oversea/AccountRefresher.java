/*
 * Refreshes the server-side login of a saved account in two stages. refreshAccount asks
 * ThirdApiManager, on a background thread, to refresh the third-party account bound to the stored
 * LoginInfo. Only when that succeeds and the profile is flagged needRefresh does startRefresh
 * build a refresh request for the profile's platform and run it through LoginTask2. Every outcome
 * of both stages is only logged, so callers get no result back. The activity, appId and profile
 * fields are set once at construction and shared by both stages.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.thirdapi.ThirdPartyLoginError;
import com.netease.mpay.oversea.thirdapi.ThirdApiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AccountRefresher {
    /**
     * profile drives the whole flow: its type picks the request branch, needRefresh gates the
     * second stage, and its uid goes into every request.
     */
    protected Activity activity;
    protected String appId;
    protected LoginInfo profile;

    public AccountRefresher(Activity activity, String appId, final LoginInfo profile) {
        this.activity = activity;
        this.appId = appId;
        this.profile = profile;
    }

    public void refreshAccount() {
        // A null profile means there is nothing to refresh, and returning here keeps the callbacks
        // below from dereferencing it.
        if(profile == null){
            return;
        }
        // The third-party refresh is started off the calling thread, so refreshAccount returns at
        // once.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ThirdApiManager.refreshBoundAccounts(activity, profile, new ThirdPartyLoginCallback() {
                    @Override
                    public void onError(ThirdPartyLoginError loginResult) {
                        // A failed third-party refresh ends the flow here; only the platform name
                        // is logged.
                        Logger2.log("onFailed","refresh failed:"+profile.type.name());
                    }

                    @Override
                    public void onSuccess(String uid, String accessToken, Set usedScopes) {
                        // needRefresh is read only after the third-party step succeeds, so that
                        // step runs even for profiles that will not be sent on.
                        if(!profile.needRefresh){
                            return;
                        }
                        // uid and accessToken come from the third-party result; the outcomes of
                        // LoginTask2 are only logged.
                        startRefresh(uid, accessToken, new LoginCallback() {
                            @Override
                            public void onSuccess(String accountName, LoginInfo2 loginInfo, boolean bindResult) {
                                Logger2.log("onSuccess", "uid:"+loginInfo.id);
                            }

                            @Override
                            public void onLoginExpired(ErrorInfo e) {
                                Logger2.log("onLogout", "code:"+e.code);
                            }

                            @Override
                            public void onFailure(int errorCode, ErrorInfo e) {
                                Logger2.log("onFailure", "code:"+errorCode);
                            }

                            @Override
                            public void onError(ErrorInfo e) {
                                Logger2.log("onRoleError","code:"+e.code);
                            }

                        });
                    }
                });
            }
        });
    }

    /**
     * Chooses the request by profile.type, and the first match wins. The first five branches also
     * require isChannelAvailable for their platform; the HUAWEI, KAKAO, NAVER and GUEST branches
     * do not. Each branch puts the token under its own parameter name, wraps the list in an
     * AuthInfo with ActionType.REFRESH and profile.uid, and starts a LoginTask2. If no branch
     * matches, or a channel is unavailable, nothing is sent and the callback is never called.
     */
    private void startRefresh(String uid, String accessToken, LoginCallback callback) {
        LoginPlatform purpose;
        if (profile.type.equals(LoginPlatform.GOOGLE) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.GOOGLE)) {
            purpose = LoginPlatform.GOOGLE;
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("auth_code", accessToken));
            // This branch and the next two also pass accessToken as AuthInfo's second argument.
            // The later branches pass null there, except GUEST, which passes profile.account.
            AuthInfo authInfo = AuthInfo.create(purpose, accessToken, null, null, profile.uid, true, ActionType.REFRESH,params);
            new LoginTask2(activity, appId, authInfo, false, callback).execute();
        } else if(profile.type.equals(LoginPlatform.FACEBOOK) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.FACEBOOK)){
            purpose = LoginPlatform.FACEBOOK;
            ArrayList<NameValuePair> params = new ArrayList<>();
            // This is the only branch that sends the uid returned by the third-party refresh.
            params.add(new NameValuePair("account", uid));
            params.add(new NameValuePair("access_token", accessToken));
            AuthInfo authInfo = AuthInfo.create(purpose, accessToken, null, null, profile.uid, true, ActionType.REFRESH,params);
            new LoginTask2(activity, appId, authInfo, false, callback).execute();
        } else if(profile.type.equals(LoginPlatform.TWITTER) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.TWITTER)){
            purpose = LoginPlatform.TWITTER;
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("auth_credential", accessToken));
            AuthInfo authInfo = AuthInfo.create(purpose, accessToken, null, null, profile.uid, true, ActionType.REFRESH,params);
            new LoginTask2(activity, appId, authInfo, false, callback).execute();
        }else if(profile.type.equals(LoginPlatform.LINE) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.LINE)){
            purpose = LoginPlatform.LINE;
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("access_token", accessToken));
            params.add(new NameValuePair("line_ver", "v2.1"));
            AuthInfo authInfo = AuthInfo.create(purpose, null, null, null, profile.uid, true, ActionType.REFRESH,params);
            new LoginTask2(activity, appId, authInfo, false, callback).execute();
        }else if(profile.type.equals(LoginPlatform.AMAZON) && SdkContext.getUserStore().isChannelAvailable(LoginPlatform.AMAZON)){
            purpose = LoginPlatform.AMAZON;
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("access_token", accessToken));
            AuthInfo authInfo = AuthInfo.create(purpose, null, null, null, profile.uid, true, ActionType.REFRESH,params);
            new LoginTask2(activity, appId, authInfo, false, callback).execute();
        }else if(profile.type.equals(LoginPlatform.HUAWEI)){
            purpose = LoginPlatform.HUAWEI;
            ArrayList<NameValuePair> params = new ArrayList<>();
            // The same token is sent under one of two names, chosen by the user store's
            // isHuaweiCode flag.
            if (SdkContext.getUserStore().isHuaweiCode()) {
                params.add(new NameValuePair("code", accessToken));
            } else {
                params.add(new NameValuePair("id_token", accessToken));
            }
            AuthInfo authInfo = AuthInfo.create(purpose, null, null, null, profile.uid, true, ActionType.REFRESH,params);
            new LoginTask2(activity, appId, authInfo, false, callback).execute();
        }else if(profile.type.equals(LoginPlatform.KAKAO)){
            purpose = LoginPlatform.KAKAO;
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("access_token", accessToken));
            AuthInfo authInfo = AuthInfo.create(purpose, null, null, null, profile.uid, true, ActionType.REFRESH,params);
            new LoginTask2(activity, appId, authInfo, false, callback).execute();
        }else if(profile.type.equals(LoginPlatform.NAVER)){
            purpose = LoginPlatform.NAVER;
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("access_token", accessToken));
            AuthInfo authInfo = AuthInfo.create(purpose, null, null, null, profile.uid, true, ActionType.REFRESH,params);
            new LoginTask2(activity, appId, authInfo, false, callback).execute();
        }else if(profile.type.equals(LoginPlatform.GUEST)){
            // A guest refresh ignores the third-party token and sends the stored account instead,
            // so it is skipped when that account is null or empty.
            if (TextUtils.isEmpty(profile.account)) {
                return;
            }
            purpose = LoginPlatform.GUEST;
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("account", profile.account));
            AuthInfo authInfo = AuthInfo.create(purpose, profile.account, null, null, profile.uid, true, ActionType.REFRESH,params);
            new LoginTask2(activity, appId, authInfo, false, callback).execute();
        }
    }
}
