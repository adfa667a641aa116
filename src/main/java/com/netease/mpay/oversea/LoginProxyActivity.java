/*
 * Runs a browser-based login for the host activity it is attached to. LoginLauncher queues a
 * result callback and starts a stub activity that carries the game id, login type and scene;
 * onCreateState reads those extras and moves to Init. Once the activity is both resumed and
 * window-focused, tryProceed starts LoginFlow, whose credential supplies a login code and a URL
 * that is opened in a custom tab or Chrome, moving the stage to Login. The next tryProceed
 * finishes with that code and notifies and removes every queued callback, while saveState and
 * restoreState keep the stage across recreation.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;

public class LoginProxyActivity extends BaseLoginActivity {
    private static final String KEY_GAME_ID_BUNDLE = "game_id";
    private static final String KEY_CODE = "code";
    private static final String KEY_STATUS = "status";

    private static final String KEY_TYPE = "type";
    private static final int TYPE_INIT = 1;
    private static final int TYPE_RESULT = 2;
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_LOGIN_CODE = "login_code";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_MSG = "msg";
    private static final String KEY_CLASS_NAME = "class_name";
    private static final String KEY_SCENE = "scene";

    /**
     * Defaults to LOGIN when the intent carries no scene name.
     */
    private ActionType scene;

    /**
     * Host activity set by attach; every lifecycle and finish path uses it, so attach must run
     * before any of them.
     */
    protected Activity activity;
    private String gameId;
    private String loginCode;
    private LoginPlatform loginType;
    /**
     * Stages progress None, then Init once the extras are valid, then Start while LoginFlow runs,
     * then Login once a browser has opened, then Finish.
     */
    private SdkStage state = SdkStage.None;
    /**
     * Kept so onDestroy can unbind the custom tab opener.
     */
    private CustomTabOpener pendingTask;

    /**
     * Static list shared by all instances; launch adds callbacks, and whichever finish method runs
     * first notifies and removes each one.
     */
    static ArrayList<ResultCallback> pendingCallbacks = new ArrayList<>();

    /**
     * tryProceed acts only when both flags are true. resumed starts true, so the first focus gain
     * can proceed before any onResume.
     */
    boolean windowFocused = false;
    boolean resumed = true;

    /**
     * The status number is read back as the SdkStage ordinal written by saveState; unknown values
     * become None, a Start stage becomes Init so the request runs again, and a missing game id
     * finishes at once.
     */
    private void restoreState(Bundle bundle) {
        try {
            this.gameId = bundle.getString(KEY_GAME_ID_BUNDLE); // read game id
            if (TextUtils.isEmpty(gameId)) {
                finishWithMessage(null);
                return;
            }
            this.loginCode = bundle.getString(KEY_CODE); // read login code
            Intent intent = activity.getIntent();
            // Login type and scene are not in the saved bundle, so they are read again from the
            // launching intent.
            if (intent != null) {
                loginType = LoginPlatform.fromCode(
                        intent.getIntExtra(KEY_LOGIN_TYPE, LoginPlatform.UNKNOWN.getCode()));
                String sceneName = intent.getStringExtra(KEY_SCENE);
                scene = ActionType.fromName(TextUtils.isEmpty(sceneName) ? ActionType.LOGIN.name() : sceneName);
            }
            // A missing status reads as 0 and falls into None.
            int stage = bundle.getInt(KEY_STATUS, 0); // read stage
            switch (stage) {
                case 1:
                    this.state = SdkStage.Init;
                    break;
                case 2:
                    this.state = SdkStage.Init;
                    break;
                case 3:
                    this.state = SdkStage.Login;
                    break;
                case 4:
                    this.state = SdkStage.Finish;
                    break;
                case 0:
                default:
                    this.state = SdkStage.None;
            }
        } catch (Exception e) {
            // Any failure while reading clears the ids and resets to None, so the next tryProceed
            // finishes at once.
            gameId = null;
            loginCode = null;
            this.state = SdkStage.None;
        }
    }

    /**
     * Finish is set first so that later tryProceed calls also land on a finish path. If the
     * activity is already finishing, the method returns before it sets a result or touches the
     * callbacks.
     */
    private synchronized void finishWithResult() {
        state = SdkStage.Finish;
        if (activity.isFinishing()) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(KEY_TYPE, TYPE_RESULT);
        intent.putExtra(KEY_LOGIN_CODE, loginCode);

        activity.setResult(Activity.RESULT_OK, intent);
        try {
            if (pendingCallbacks != null) {
                Iterator<ResultCallback> iterator = pendingCallbacks.iterator();
                while (iterator.hasNext()) {
                    ResultCallback resultCallback = iterator.next();
                    // Returning to this screen hands loginCode to onSuccess on every callback.
                    resultCallback.onSuccess(loginCode);
                    // Removing through the iterator drops each callback from the shared list right
                    // after it is notified.
                    iterator.remove();
                }
            }
        } catch (Exception ignored) {
            // If one callback throws, the remaining ones are discarded without being notified.
            if (pendingCallbacks != null) {
                pendingCallbacks.clear();
            }
        } finally {
            // The activity finishes whether or not the callbacks succeeded.
            activity.finish();
        }
    }

    /**
     * Runs on resume, focus change and back press. Init starts the flow, and Login, None and
     * Finish all end with the current login code. Start, while LoginFlow is still running, matches
     * no branch and is left alone.
     */
    private synchronized void tryProceed() {
        if (!resumed || !windowFocused) {
            return;
        }
        if (state == SdkStage.Init) {
            startLoginFlow();
        } else if (state == SdkStage.Login) {
            finishWithResult();
        } else if (state == SdkStage.None || state == SdkStage.Finish) {
            finishWithResult();
        }
    }

    /**
     * Clears only gameId and state; loginCode and the shared callbacks are left untouched.
     */
    private synchronized void reset() {
        gameId = null;
        state = SdkStage.None;
    }

    private synchronized void startLoginFlow() {
        // Start keeps tryProceed from launching a second flow, and it is the only stage in which
        // openLoginUrl acts.
        this.state = SdkStage.Start;
        new LoginFlow(activity,
                gameId,
                loginType,
                scene,
                new RequestCallback() {
                    @Override
                    public void onError(int type, ErrorInfo errorInfo) {
                        // A null errorInfo finishes with no message.
                        finishWithMessage(errorInfo == null ? null : errorInfo.message);
                    }

                    public void onResult(AccountCredential authItem) {
                        // The credential's name becomes the login code and its value the URL to
                        // open. If either is empty, the flow ends without a message.
                        if (authItem == null || TextUtils.isEmpty(authItem.name)
                                || TextUtils.isEmpty(authItem.value)) {
                            finishWithMessage(null); // 错误
                            return;
                        }
                        loginCode = authItem.name;
                        openLoginUrl(authItem.value);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onResult((AccountCredential) result);
                    }
                }).execute();
    }

    @Override
    public void onResume() {
        resumed = true;
        tryProceed();
    }

    /**
     * Builds an instance of the named class through its no-arg constructor. A missing class, a
     * missing constructor or a class of the wrong type prints the trace and returns null.
     */
    public static LoginProxyActivity newInstance(String className) {
        try {
            Class<?> clz = Class.forName(className);
            Constructor<?> constructor = clz.getDeclaredConstructor();

            return (LoginProxyActivity) constructor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState != null) {
            outState.putString(KEY_GAME_ID_BUNDLE, gameId);
            outState.putString(KEY_CODE, loginCode);
            // The stage is stored as its ordinal so restoreState can map it back. Login type and
            // scene are not stored.
            outState.putInt(KEY_STATUS, state.ordinal());
        }
    }

    @Override
    public void onDestroy() {
        // Clears gameId and the stage, and unbinds the custom tab opener if a URL was opened.
        reset();
        if (pendingTask != null) {
            pendingTask.unbind(activity);
        }
    }

    @Override
    public void onPause() {
        // Clearing resumed stops tryProceed from acting until onResume runs again.
        resumed = false;
    }


    /**
     * Same as finishWithResult, but it also attaches a non-empty msg and hands msg to onFailure on
     * every callback.
     */
    private synchronized void finishWithMessage(String msg) {
        state = SdkStage.Finish;
        if (activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(KEY_TYPE, TYPE_RESULT);
        intent.putExtra(KEY_LOGIN_CODE, loginCode);
        // A null or empty msg leaves the msg extra off, so the caller sees only the type and the
        // login code.
        if (!TextUtils.isEmpty(msg)) {
            intent.putExtra(KEY_MSG, msg);
        }
        activity.setResult(Activity.RESULT_OK, intent);

        try {
            if (pendingCallbacks != null) {
                Iterator<ResultCallback> iterator = pendingCallbacks.iterator();
                while (iterator.hasNext()) {
                    ResultCallback resultCallback = iterator.next();
                    // Each callback receives msg even when it is null.
                    resultCallback.onFailure(msg);
                    iterator.remove();
                }
            }
        } catch (Exception ignored) {
            if (pendingCallbacks != null) {
                pendingCallbacks.clear();
            }
        } finally {
            activity.finish();
        }
    }

    /**
     * Entry point for callers: it registers the callback first and then starts this activity
     * through the stub.
     */
    public static class LoginLauncher {
        private static void startLogin(Activity activity, String gameId, LoginPlatform loginType, ActionType scene) {
            Intent intent = new Intent();
            intent.putExtra(KEY_GAME_ID, gameId);
            intent.putExtra(KEY_TYPE, TYPE_INIT);
            if(scene != null){
                intent.putExtra(KEY_SCENE, scene.name());
            }
            // loginType must not be null here. onCreateState reads its code back and aborts on
            // UNKNOWN.
            intent.putExtra(KEY_LOGIN_TYPE, loginType.getCode());
            // The result goes back to the caller's activity under request code 101.
            startActivityStub(activity,
                    LoginProxyActivity.class,
                    intent,
                    101);
        }

        private static void addCallback(ResultCallback callback) {
            // A null callback is skipped, so a launch without one still runs the flow.
            if (callback == null) {
                return;
            }
            pendingCallbacks.add(callback);
        }

        public void launch(Activity activity, String gameId, LoginPlatform loginPlatform, ActionType scene, ResultCallback callback) {
            addCallback(callback);
            startLogin(activity, gameId, loginPlatform, scene);
        }
    }

    /**
     * Every launch goes through MpayActivityStub, with the target class name passed as an extra.
     * overridePendingTransition(0, 0) turns off the open animation.
     */
    protected static void startActivityStub(Activity activity, Class<?> clz, Intent intent, int requestCode) {
        intent.setClass(activity,
                MpayActivityStub.class);
        intent.putExtra(KEY_CLASS_NAME,
                clz.getName());

        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(0, 0);
    }

    private synchronized void openLoginUrl(String loginUrl) {
        // Does nothing unless the stage is Start; an empty URL also returns without changing the
        // stage.
        if (state != SdkStage.Start) {
            return;
        }
        if (TextUtils.isEmpty(loginUrl)) {
            return;
        }
        pendingTask = new CustomTabOpener(loginUrl);
        // When the custom tab opens, the stage becomes Login, so the next resume or focus gain
        // finishes with the code.
        if (pendingTask.openBrowserOrFallback(activity, false)) {
            this.state = SdkStage.Login;
        } else {
            // Otherwise an ACTION_VIEW is aimed at the Chrome package. If no activity can handle
            // it, the flow finishes with the no-browser message.
            Intent fallbackIntent = new Intent();
            fallbackIntent.setAction(Intent.ACTION_VIEW);
            Uri loginUri = Uri.parse(loginUrl);
            fallbackIntent.setPackage("com.android.chrome");
            fallbackIntent.setData(loginUri);
            try {
                activity.startActivity(fallbackIntent);
                this.state = SdkStage.Login;
            } catch (Exception e) {
                this.state = SdkStage.Finish;
                finishWithMessage(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_error_no_browser));
            }
        }

    }

    @Override
    public void onCreateState(Bundle savedInstanceState) {
        // Shows the loading layout, then either starts fresh from the intent or restores saved
        // state.
        activity.setContentView(R.layout.netease_mpay_oversea__loading_layout);
        Logger2.log("uri:" + activity.getIntent().getDataString());
        if (savedInstanceState == null) {
            Intent intent = activity.getIntent();
            if (intent == null) {
                finishWithMessage(null);
                return;
            }
            int type = intent.getIntExtra(KEY_TYPE, -1);
            String sceneName = intent.getStringExtra(KEY_SCENE);
            scene = ActionType.fromName(TextUtils.isEmpty(sceneName) ? ActionType.LOGIN.name() : sceneName);
            Logger2.log("uri:" + intent.getDataString());
            // Only a TYPE_INIT intent with a game id and a known login type moves to Init. Any
            // other type finishes straight away, and so does a missing id or an UNKNOWN platform.
            if (type == TYPE_INIT) {
                gameId = intent.getStringExtra(KEY_GAME_ID);
                loginType = LoginPlatform.fromCode(
                        intent.getIntExtra(KEY_LOGIN_TYPE, LoginPlatform.UNKNOWN.getCode()));
                if (TextUtils.isEmpty(gameId) || loginType == LoginPlatform.UNKNOWN) {
                    finishWithMessage(null);
                    return;
                }
                this.state = SdkStage.Init;
            } else {
                finishWithResult();
            }
        } else {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger2.log("uri:" + activity.getIntent().getDataString()
                + ",onWindowFoucusChanged:" + hasFocus);
        // tryProceed runs on every focus change but acts only while the window is focused and the
        // activity is resumed.
        windowFocused = hasFocus;
        tryProceed();
    }

    @Override
    public void onRestoreExtras(Bundle savedInstanceState) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed by returning true and only calls tryProceed, so it has no effect during
        // Start.
        tryProceed();
        return true;
    }

    @Override
    public void onActivityResultHandled(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRestart() {

    }
}
