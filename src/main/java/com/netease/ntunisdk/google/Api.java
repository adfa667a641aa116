/*
 * Declares the operations a Google backend implementation must offer, covering sign-in,
 * game-service features and account queries. ApiManager chooses one implementation, and callers
 * use it through this interface. Most methods report back through a callback rather than a return
 * value.
 */
package com.netease.ntunisdk.google;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.AccountInfo;

import org.json.JSONObject;

/**
 * T is the type carried by SignInCallback; ApiManager uses Player for the Play Games v2
 * implementation and CredentialManager for the credential one.
 */
public interface Api<T> {

    void init(Activity activity, String appId, String webClientId, String channel);

    void signIn(Activity activity, SignInCallback<T> callback);

    void login(Activity activity, CallBack<Boolean> callback);

    void logout(Activity activity, CallBack<Task<Void>> callback);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void updateEvent(Activity activity, String id, int times);

    void submitGameStats(Activity activity, String statsName, JSONObject scores, CallBack<Boolean> callback);

    void displayAchievement(Activity activity);

    void updateAchievement(Activity activity,String achievementId,int step,CallBack<Boolean> callback);

    void queryAchievement(Activity activity, CallBack<String> callback);

    void setAchievementSteps(Activity activity, String achievementId,int step,CallBack<Boolean> callback);

    void revealAchievement(Activity activity, String achievementId,CallBack<Boolean> callback);

    void displayLeaderboard(Activity activity, String leaderboardId, CallBack<Boolean> callback);

    void updateRank(Activity activity,String leaderboardId,double score, CallBack<Boolean> callback);

    void queryFriendList(Activity activity, int pageSize, boolean forceReload, OnQueryFriendListCallBack callBack);

    boolean hasFriends();

    void queryMyAccount(Activity activity, CallBack<AccountInfo> callBack);

    void showProfile(Activity activity, String playerId, CallBack<Boolean> callback);

    void requestEmailFromGoogleAccount(Activity activity, CallBack<String> emailCallback);
}
