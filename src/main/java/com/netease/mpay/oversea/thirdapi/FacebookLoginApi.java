/*
 * Logs in with Facebook and checks whether the cached Facebook token still fits a server account.
 * Silent logins read the cached token. The interactive login opens the Facebook screen, whose
 * result comes back through callbackManager only when onActivityResult is forwarded here.
 * Successful paths end in handleToken, which passes on only a live token that has a user id and a
 * token string. checkApiAuth and syncApiAuth refresh the token and hand it to helper callbacks
 * that call checkPermissions, which clears the cached token whenever a check fails.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.FacebookPermissions;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;
import com.netease.mpay.oversea.SyncApiAuthCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FacebookLoginApi extends BaseThirdPartyLogin {

    /**
     * Created on the first interactive login and then kept, so the Facebook result callback is
     * registered only once per instance. onActivityResult ignores results while it is null.
     */
    private CallbackManager callbackManager;

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.FACEBOOK;
    }

    @Override
    public void silentLogin(Activity activity) {
        /*通过 refreshCurrentAccessTokenAsync 在 AccessTokenRefreshCallback 回调中拿 token，
        拿不到或者拿到的 token 已经过期，则回调失败
        */
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                // A failed refresh still falls back to the cached token, which is used if it is
                // live and has both a user id and a token string.
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token == null || token.isExpired() || TextUtils.isEmpty(token.getUserId()) || TextUtils.isEmpty(token.getToken())) {
                    resultCallback.onFailed(-3, "token is null");
                    return;
                }
                handleToken(token);
            }

            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                if (accessToken == null || accessToken.isExpired() || TextUtils.isEmpty(accessToken.getUserId()) || TextUtils.isEmpty(accessToken.getToken())) {
                    resultCallback.onFailed(-3, "token is null");
                    return;
                }
                handleToken(accessToken);
            }
        });
    }

    @Override
    public void resetSession(Activity activity, Runnable runnable) {
        // After this the cached token is null, so handleToken and checkPermissions reject it. The
        // runnable runs right away on the same thread.
        AccessToken.setCurrentAccessToken(null);
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String uid, String token) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();
        // Both values are required. If either is null the list stays empty.
        if (uid != null && token != null) {
            params.add(new NameValuePair("account", uid));
            params.add(new NameValuePair("access_token", token));
        }
        return params;
    }

    @Override
    public void login(Activity activity, boolean silence) {
        // Silent mode uses the cached token as it is, with no refresh, so an expired or missing
        // token fails with -3 in handleToken.
        if (silence) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            handleToken(accessToken);
        } else {
            LoginManager.getInstance().logOut();

            // Registering only when the manager is first created avoids adding a second callback
            // on each later login, which would report one result twice.
            if(callbackManager == null) {
                //创建用于处理与 LoginManager 关联的所有登录响应的多个回调
                callbackManager = CallbackManager.Factory.create();

                //注册登录回调
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // A success that carries no token is still reported as failure -3.
                                if (loginResult == null || loginResult.getAccessToken() == null) {
                                    resultCallback.onFailed(-3, "token is null");
                                    return;
                                }
                                handleToken(loginResult.getAccessToken());
                            }

                            @Override
                            public void onCancel() {
                                resultCallback.onCancel();
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                // The try keeps a null exception, or a throw while printing, from
                                // skipping the failure report. The message is null when exception
                                // is null.
                                try {
                                    exception.printStackTrace();
                                } catch (Throwable throwable) {
                                }
                                resultCallback.onFailed(-2, exception == null ? null : exception.toString());
                            }
                        });
            }

            // The session is dropped again right before the screen opens, so the result comes from
            // a fresh login asking for FacebookPermissions.getPermissions().
            LoginManager.getInstance().logOut();
            //用指定的权限登录
            LoginManager.getInstance().logInWithReadPermissions(activity, FacebookPermissions.getPermissions());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An exception inside the Facebook handler becomes failure -2 with no message instead of
        // leaking to the activity.
        if (callbackManager != null) {
            try {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
                resultCallback.onFailed(-2, null);
            }
        }
    }

    private void handleToken(AccessToken accessToken) {
        // Rejects with -3 a null or expired token, or one missing its user id or token string.
        // Otherwise it passes the uid, token and granted permissions on.
        if (accessToken == null || accessToken.isExpired() || TextUtils.isEmpty(accessToken.getUserId()) || TextUtils.isEmpty(accessToken.getToken())) {
            resultCallback.onFailed(-3, "token is null");
            return;
        }
        resultCallback.onSuccess(accessToken.getUserId(), accessToken.getToken(), accessToken.getPermissions());
    }


    @Override
    public void checkApiAuth(Activity activity, String uid, final CheckApiAuthCallback callback) {
        // The answer comes later through FacebookCheckAuthCallback. A null callback lets the check
        // run without reporting anything.
        AccessToken.refreshCurrentAccessTokenAsync(new FacebookCheckAuthCallback(this, activity, callback, uid));
    }

    @Override
    public void syncApiAuth(final Activity activity, final String uid, final SyncApiAuthCallback authCallback) {
        // The missing-activity case calls authCallback directly rather than the wrapper, so here
        // the cached token is left in place.
        if (activity == null || activity.isFinishing()) {
            if (authCallback != null) {
                authCallback.onFailure(204);
            }
            return;
        }

        // Wraps authCallback so that every failure first clears the cached token. A success is
        // checked again against uid before it is passed on with the token's current permissions.
        final SyncApiAuthCallback wrapperCallback = new SyncApiAuthCallback() {
            @Override
            public void onSuccess(String userId, String token, Set permissions) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // The null callback uid makes checkPermissions compare the cached token's own user
                // id with uid.
                int errorCode = checkPermissions(accessToken, null, uid);
                if (errorCode == 0) {
                    //权限检验ok
                    if (authCallback != null) {
                        authCallback.onSuccess(userId, token, accessToken.getPermissions());
                    }
                } else {
                    onFailure(errorCode);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                AccessToken.setCurrentAccessToken(null);
                if (authCallback != null) {
                    authCallback.onFailure(errorCode);
                }
            }

        };

        // An empty uid fails with 205 before any refresh. It goes through the wrapper, so the
        // cached token is cleared as well.
        if (TextUtils.isEmpty(uid)) {
            wrapperCallback.onFailure(205);
            return;
        }

        // Both callbacks travel on: the raw authCallback receives a direct success, while the
        // wrapper receives failures and the result of the fallback login screen.
        AccessToken.refreshCurrentAccessTokenAsync(new FacebookSyncAuthCallback(this, activity, wrapperCallback, uid, authCallback));
    }

    /**
     * Returns 0 when three checks pass in order; otherwise it clears the cached token and returns
     * the code of the first failing check. First, the token must be live, have a token string and
     * have a user id or callback uid (204). Second, the uid must be contained in serverValidUid
     * (203). Third, every permission from FacebookPermissions must be granted (204).
     * serverValidUid must not be null. The uid test uses contains, so a serverValidUid of "12,34"
     * accepts user id "34" and also "2".
     */
    int checkPermissions(AccessToken accessToken, String callbackUid, String serverValidUid) {
        if (accessToken == null || accessToken.isExpired() || (TextUtils.isEmpty(accessToken.getUserId()) && TextUtils.isEmpty(callbackUid)) || TextUtils.isEmpty(accessToken.getToken())) {
            AccessToken.setCurrentAccessToken(null);
            return 204;
        }

        //uid有效性检查
        if (!TextUtils.isEmpty(callbackUid) && !serverValidUid.contains(callbackUid)
            || TextUtils.isEmpty(callbackUid) && !serverValidUid.contains(accessToken.getUserId())) {
            AccessToken.setCurrentAccessToken(null);
            return 203;
        }

        //权限检查
        //当前已授权的权限
        Set<String> cachePermissions = accessToken.getPermissions();
        // A token with no permission set at all fails the same way as one missing a required
        // permission.
        if (cachePermissions == null) {
            AccessToken.setCurrentAccessToken(null);
            return 204;
        }
        // The cast requires getPermissions to return a List. Each required permission is logged,
        // and the first missing one ends the check.
        List<String> accountPermissions = (List<String>) FacebookPermissions.getPermissions();
        //需要的read权限
        for (String permissionToCheck : accountPermissions) {
            Logger2.log("permission:"+permissionToCheck);
            if (!cachePermissions.contains(permissionToCheck)) {
                AccessToken.setCurrentAccessToken(null);
                return 204;
            }
        }

        return 0;
    }

    private void release(Context context) {
    }
}
