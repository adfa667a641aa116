/*
 * Adapts Google Play Games Services v2 to the Api<Player> interface, giving sign-in, friends,
 * events, game stats, achievements, leaderboards and profiles. Most operations first call signIn,
 * which initialises the SDK, authenticates and loads the current player. They then issue the Play
 * Games client call from the success callback and report the outcome through the caller's
 * callback. Login also fetches a server auth code for the web client ID set by init and publishes
 * the player's identity as SdkMgr properties, so init must run before login. A friend query can
 * open a consent screen; the query's type and callback are kept in fields so onActivityResult can
 * run it once more.
 */
package com.netease.ntunisdk.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.FriendsResolutionRequiredException;
import com.google.android.gms.games.GameStatsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * pgs v2 api
 */
public class GooglePGSV2Api implements Api<Player> {
    private static final String   TAG                = "GooglePGSApi_V2";
    /**
     * Request codes for the activities this class launches. Each code is the previous one plus
     * one, and Math.abs runs before the 0xFFFF mask, so every value is a non-negative number
     * within 0..65535.
     */
    private static final int      RC_CHECK_ACCOUNT   = Math.abs(1350898948) & 0xFFFF;
    private static final int      RC_LEADERBOARD     = Math.abs(RC_CHECK_ACCOUNT + 1) & 0xFFFF;
    private static final int      RC_ACHIEVEMENT     = Math.abs(RC_LEADERBOARD + 1) & 0xFFFF;
    private static final int      RC_SHOW_SHARING_FRIENDS_CONSENT = Math.abs(RC_ACHIEVEMENT + 1) & 0xFFFF;
    private static final int      RC_SHOW_PROFILE                 = Math.abs(RC_SHOW_SHARING_FRIENDS_CONSENT + 1) & 0xFFFF;

    /**
     * Cached result of hasFriends; once set to true it is never cleared.
     */
    private boolean               mHasFriends        = false;
    /**
     * Callback of the latest queryFriendList call, kept so onActivityResult can rerun the query
     * after the consent screen closes; each new query overwrites it.
     */
    private OnQueryFriendListCallBack mOnQueryFriendListCallBack = null;
    private String mAppId;
    private String mWebClientId;
    private String mChannel;
    /**
     * Friend-list type saved just before the consent screen opens and passed back into the rerun
     * query; it stays -1 until the first consent launch.
     */
    private int mCachedType = -1;
    private GoogleCredentialApi mGoogleCredentialApi;

    @Override
    public void login(Activity activity, CallBack<Boolean> callBack) {
        UniSdkUtils.i(TAG, " start login");
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                // Runs only after signIn has loaded the player, so signedInAccount is available
                // when the auth code arrives; mWebClientId comes from init.
                PlayGames.getGamesSignInClient(activity).requestServerSideAccess(mWebClientId, false /* forceRefreshToken */)
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (task.isSuccessful()) {
                                    String serverAuthCode = task.getResult();
                                    SdkMgr.getInst().setPropStr("UIN", signedInAccount.getPlayerId());
                                    SdkMgr.getInst().setPropStr("SESSION", serverAuthCode);
                                    SdkMgr.getInst().setPropStr("USER_ID", signedInAccount.getPlayerId());
                                    SdkMgr.getInst().setPropStr("USR_NAME", signedInAccount.getDisplayName());
                                    SdkMgr.getInst().setPropStr("UEMAIL", "");
                                    callBack.onFinish(true);
                                } else {
                                    callBack.onFinish(false);
                                }
                            }
                        });
            }

            @Override
            public void onFailed() {
                callBack.onFinish(false);
            }
        });

    }

    /**
     * Signs in to Play Games and loads the current player.
     */
    @Override
    public void signIn(Activity activity,SignInCallback<Player> callback) {

        // Almost every method starts with signIn, so the SDK is initialised here on each call
        // rather than once in init.
        PlayGamesSdk.initialize(activity);
        // Loading the current player depends only on the sign-in task succeeding, and that player,
        // not the AuthenticationResult, is what reaches callback.onSuccess. Task listeners added
        // without an executor run on the main thread.
        PlayGames.getGamesSignInClient(activity)
                .signIn()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        if (task.isSuccessful()) {
                            PlayGames.getPlayersClient(activity)
                                    .getCurrentPlayer()
                                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                                        @Override
                                        public void onSuccess(Player player) {
                                            callback.onSuccess(player);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            UniSdkUtils.e(TAG,"getCurrentPlayer onFailure: "+e.getMessage());
                                            callback.onFailed();
                                        }
                                    });

                        } else {
                            try {
                                // Only an ApiException carries a status code; any other cause is
                                // logged with -1. The try guards just the logging, so
                                // callback.onFailed below is still reached if logging throws.
                                Throwable cause = task.getException();
                                if (cause != null) {
                                    int error = -1;
                                    if (cause instanceof ApiException) {
                                        ApiException e = (ApiException) cause;
                                        error = e.getStatusCode();
                                    }
                                    UniSdkUtils.e(TAG, "signIn fail code=" + error + ", " + cause.getMessage());
                                }
                            } catch (Exception e) {
                                UniSdkUtils.e(TAG, e.getMessage());
                            }
                            callback.onFailed();
                        }
                    }
                });
    }

    @Override
    public boolean hasFriends() {

        try{
            // Probes by reflection for PlayersClient.loadFriends(int, boolean). If the class or
            // method is missing, the exception is printed and the flag keeps its earlier value, so
            // it stays false until a probe succeeds.
            Class clazz = Class.forName("com.google.android.gms.games.PlayersClient");
            clazz.getDeclaredMethod("loadFriends", int.class,boolean.class);
            mHasFriends = true;
        }catch(Throwable e){
            e.printStackTrace();
        }

        return mHasFriends;
    }

    @Override
    public void init(Activity activity, String appId, String webClientId, String channel) {
        // Stored for later calls; mWebClientId is what login passes to requestServerSideAccess.
        mAppId = appId;
        mWebClientId = webClientId;
        mChannel = channel;
        mGoogleCredentialApi = new GoogleCredentialApi();
        UniSdkUtils.i(TAG,"google_web_app_client_id="+ mWebClientId + ", appid="+mAppId
                +", channel="+mChannel);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only the friends-consent request code is handled. The query reruns with retry false
        // whatever resultCode is. If consent was refused, loadFriends fails again and the saved
        // callback receives an empty list rather than the screen opening a second time.
        if (RC_SHOW_SHARING_FRIENDS_CONSENT == requestCode) {
            queryFriendList(activity, mCachedType, false, mOnQueryFriendListCallBack);
        }
    }

    @Override
    public void queryFriendList(final Activity activity, final int type, final boolean retry, final OnQueryFriendListCallBack queryFriendListCallBack) {
        // Stored before sign-in so the field already holds this callback if the flow later detours
        // through the consent screen.
        this.mOnQueryFriendListCallBack = queryFriendListCallBack;
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                final List<AccountInfo> friendList = new LinkedList<>();
                // Requests a page of up to 200 friends; the false argument is forceReload, so
                // cached data may be used.
                PlayGames.getPlayersClient(activity).loadFriends(200,false)
                        .addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerBuffer>>() {
                            @Override
                            public void onSuccess(AnnotatedData<PlayerBuffer> data) {
                                // Each friend becomes an AccountInfo with ID and display name. The
                                // icon is set only when the player has an icon URI, so it may
                                // remain unset.
                                for (Player player : data.get()) {
                                    UniSdkUtils.i(TAG, "" + player);
                                    AccountInfo accountInfo = new AccountInfo();
                                    accountInfo.setAccountId(player.getPlayerId());
                                    accountInfo.setNickname(player.getDisplayName());
                                    Uri playerIconUri = player.getIconImageUri();
                                    if (playerIconUri != null) {
                                        accountInfo.setIcon(playerIconUri.toString());
                                    }
                                    friendList.add(accountInfo);
                                }
                                if (queryFriendListCallBack != null)
                                    queryFriendListCallBack.onFinish(friendList, type);

                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // The resolution path is taken only on the first attempt. It
                                // caches the type and launches the consent screen under
                                // RC_SHOW_SHARING_FRIENDS_CONSENT, and the outcome returns through
                                // onActivityResult rather than here. Any other failure, or a
                                // failure during the rerun, reports the still-empty friendList
                                // with the requested type.
                                if (retry && e instanceof FriendsResolutionRequiredException) {
                                    FriendsResolutionRequiredException exception = (FriendsResolutionRequiredException) e;
                                    PendingIntent resolution = exception.getResolution();

                                    try{
                                        mCachedType = type;
                                        //consent window
                                        activity.startIntentSenderForResult(   resolution.getIntentSender(),
                                                RC_SHOW_SHARING_FRIENDS_CONSENT,
                                                null,
                                                0,
                                                0,
                                                0,null);
                                    }catch(IntentSender.SendIntentException ee){
                                        ee.printStackTrace();
                                    }
                                } else {
                                    if (queryFriendListCallBack != null) queryFriendListCallBack.onFinish(friendList, type);
                                }
                            }
                        });
            }

            @Override
            public void onFailed() {
                // A sign-in failure yields an empty list with the requested type, not null.
                if (queryFriendListCallBack != null) {
                    queryFriendListCallBack.onFinish(new LinkedList<AccountInfo>(), type);
                }
            }
        });
    }

    @Override
    public void updateEvent(Activity activity, final String eventId, final int incrementAmount) {
        // Fire and forget: the increment is not observed, there is no caller callback, and a
        // sign-in failure is only logged.
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                PlayGames.getEventsClient(activity).increment(eventId, incrementAmount);
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
            }
        });
    }

    @Override
    public void submitGameStats(Activity activity, final String eventName, final JSONObject properties, final CallBack<Boolean> callBack) {
        // Devices below API level 24 get false at once, with no sign-in attempted.
        if (Build.VERSION.SDK_INT < 24) {
            UniSdkUtils.e(TAG, "submitGameStats need Android 7.0 or above");
            callBack.onFinish(false);
            return;
        }
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                try {
                    PlayerGameEvent.Builder builder = new PlayerGameEvent.Builder(eventName);
                    // Maps each JSON value to a typed property. For example,
                    // {"lvl":3,"vip":true,"ratio":0.5,"name":"a"} becomes long 3, boolean true,
                    // double 0.5 and string "a". Nested objects, arrays and JSONObject.NULL, which
                    // opt returns for explicit nulls and which fails the null check, are sent as
                    // their string form. A null properties throws inside the try and gives false.
                    Iterator<String> iterator = properties.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object val = properties.opt(key);
                        if (val instanceof Boolean) {
                            builder.addProperty(key, (Boolean) val);
                        } else if (val instanceof  Integer || val instanceof Long) {
                            builder.addProperty(key, ((Number) val).longValue());
                        } else if (val instanceof Double || val instanceof Float) {
                            builder.addProperty(key, ((Number) val).doubleValue());
                        } else if (val != null){
                            builder.addProperty(key, String.valueOf(val));
                        }
                    }
                    // The outcome of recordEvent and requestEventsUpload is not inspected, so true
                    // means the event was handed to the client, not that the upload completed.
                    GameStatsClient gameStatsClient = PlayGames.getGameStatsClient(activity);
                    gameStatsClient.recordEvent(builder.build());
                    gameStatsClient.requestEventsUpload();
                    callBack.onFinish(true);
                } catch (Exception e) {
                    UniSdkUtils.e(TAG, "submitGameStats failed: " + e.getMessage());
                    callBack.onFinish(false);
                }
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void displayAchievement(final Activity activity) {
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                // Only success is listened for, so if the intent cannot be obtained nothing is
                // shown or logged; onActivityResult ignores RC_ACHIEVEMENT results.
                PlayGames.getAchievementsClient(activity).getAchievementsIntent().addOnSuccessListener(
                        new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                activity.startActivityForResult(intent, RC_ACHIEVEMENT);
                            }
                        });
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
            }
        });
    }

    @Override
    public void updateAchievement(final Activity activity, final String achievenmentId, final int step, final CallBack<Boolean> callBack) {
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                // A positive step increments the achievement by that amount (step 3 adds 3 steps),
                // while zero or a negative value unlocks it outright. In both branches callBack
                // gets true as soon as the call is issued, without waiting for its result.
                if (step > 0) {
                    PlayGames.getAchievementsClient(activity).increment(achievenmentId, step);
                    callBack.onFinish(true);
                } else {
                    PlayGames.getAchievementsClient(activity).unlock(achievenmentId);
                    callBack.onFinish(true);
                }
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void queryAchievement(final Activity activity, final CallBack<String> callBack) {

        signIn(activity,new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                // Passing true forces a fresh load instead of cached data.
                PlayGames.getAchievementsClient(activity)
                        .load(true)
                        .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                            @Override
                            public void onSuccess(AnnotatedData<AchievementBuffer> data) {
                                try {
                                    JSONArray jsonArray = new JSONArray();
                                    AchievementBuffer achievementBuffer = data.get();
                                    // A null buffer gives callBack null, the same value a load
                                    // failure or JSON error produces, so callers cannot tell these
                                    // cases apart from the result.
                                    if (achievementBuffer == null) {
                                        callBack.onFinish(null);
                                        return;
                                    }
                                    // Each entry holds achievementId plus type and state as the
                                    // library's integer codes. Incremental achievements also carry
                                    // currentSteps and totalSteps, e.g.
                                    // {"achievementId":"x","type":T,"state":S,"currentSteps":2,"totalSteps":5}.
                                    for (int i = 0; i < achievementBuffer.getCount(); ++i) {
                                        Achievement achievement = achievementBuffer.get(i);
                                        JSONObject object = new JSONObject();
                                        object.put("achievementId", achievement.getAchievementId());
                                        int achievementType = achievement.getType();
                                        object.put("type", achievementType);
                                        object.put("state", achievement.getState());
                                        if (achievementType == Achievement.TYPE_INCREMENTAL) { //incremental achievement
                                            object.put("currentSteps", achievement.getCurrentSteps());
                                            object.put("totalSteps", achievement.getTotalSteps());
                                        }
                                        jsonArray.put(object);
                                    }
                                    // The buffer is released only after every field has been
                                    // copied into plain JSON values.
                                    achievementBuffer.release();
                                    callBack.onFinish(jsonArray.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callBack.onFinish(null);
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                UniSdkUtils.e(TAG, "queryAchievement failed: " + e.getMessage());
                                callBack.onFinish(null);
                            }
                        });
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "queryAchievement: null account");
                callBack.onFinish(null);
            }
        });
    }

    @Override
    public void setAchievementSteps(final Activity activity, final String achievementId, final int steps, final CallBack<Boolean> callBack) {
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                // Sets the step count to an absolute value, unlike updateAchievement, which adds.
                // true is reported as soon as the call is issued.
                PlayGames.getAchievementsClient(activity).setSteps(achievementId, steps);
                callBack.onFinish(true);
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "setAchievementSteps: null account");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void revealAchievement(final Activity activity, final String achievementId, final CallBack<Boolean> callBack) {
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                // Reports true as soon as the reveal is issued, without observing its result, like
                // setAchievementSteps.
                PlayGames.getAchievementsClient(activity).reveal(achievementId);
                callBack.onFinish(true);
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "revealAchievement: null account");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void displayLeaderboard(final Activity activity, final String leaderboardId, final CallBack<Boolean> callBack) {
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                // The failure and success listeners each report to callBack once. true is reported
                // right after the leaderboard screen launches, not when it closes, and
                // onActivityResult ignores RC_LEADERBOARD.
                PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(leaderboardId).
                        addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                UniSdkUtils.e(TAG, "" + e.getMessage());
                                callBack.onFinish(false);
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                activity.startActivityForResult(intent, RC_LEADERBOARD);
                                callBack.onFinish(true);
                            }
                        });
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void updateRank(final Activity activity, final String id, final double score, final CallBack<Boolean> callBack) {

        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                // The long cast truncates toward zero: 12.9 submits 12 and -1.5 submits -1. true
                // is reported without waiting for the submission.
                PlayGames.getLeaderboardsClient(activity).submitScore(id, (long)score);
                callBack.onFinish(true);
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void queryMyAccount(final Activity activity, final CallBack<AccountInfo> callBack) {
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                // Built from the player signIn already loaded, so no further request is made.
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.setAccountId(signedInAccount.getPlayerId());
                Uri playerIconUri = signedInAccount.getIconImageUri();
                if (playerIconUri != null) {
                    accountInfo.setIcon(playerIconUri.toString());
                }
                accountInfo.setNickname(signedInAccount.getDisplayName());
                callBack.onFinish(accountInfo);
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null signedInAccount");
                // On failure the callback gets an empty AccountInfo rather than null, so callers
                // must check the account ID to tell failure from success.
                callBack.onFinish(new AccountInfo());
            }
        });
    }

    @Override
    public void showProfile(final Activity activity,final String playerId, final CallBack<Boolean> callBack) {
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player signedInAccount) {
                // If the profile intent cannot be obtained, the callback is told false.
                PlayGames.getPlayersClient(activity).getCompareProfileIntent(playerId)
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                // true means the compare-profile screen for playerId was launched;
                                // onActivityResult ignores RC_SHOW_PROFILE results.
                                activity.startActivityForResult(intent, RC_SHOW_PROFILE);
                                callBack.onFinish(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                UniSdkUtils.e(TAG, "showProfile failed: " + e.getMessage());
                                callBack.onFinish(false);
                            }
                        });
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null signedInAccount");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void logout(Activity activity, CallBack<Task<Void>> callBack) {
    }

    @Override
    public void requestEmailFromGoogleAccount(Activity activity, final CallBack<String> callBack) {
        // Email lookup is not offered through this API; callBack always receives null at once,
        // with no sign-in attempted.
        UniSdkUtils.e(TAG, "not support requestEmailFromGoogleAccount");
        callBack.onFinish(null);
    }
}
