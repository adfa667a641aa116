/*
 * Process-wide singleton holding the SDK's runtime state: the current GameConfig, the shared
 * SdkConfig settings, the LoginManager3 user store, the device helper, the udid and the debug
 * flags. init loads the stored guest name and login flags, then passes the config to
 * setGameConfig. setGameConfig uses applyConfig to decide whether the new config replaces the old
 * one, clearing the session when identity, host, language, channels or debug changed.
 * onSaveInstanceState and onRestoreInstanceState write and rebuild the key fields through a
 * Bundle. Several getters read gameConfig without a null check, so init or a restore must run
 * first.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Set;

public class SdkContext {
    /**
     * Created lazily in getInstance under the class lock.
     */
    private static SdkContext instance;

    private boolean clientDebug = false;
    private boolean debug = false;
    private DeviceInfo3 activityHelper;
    private boolean highMemory = true;
    private float scale = 1.0f;
    private boolean testEnv = false;
    private SdkConfig settings;
    private LoginManager3 userStore;
    private GameConfig gameConfig;
    private Context appContext;
    private String udid;
    private String userTag = "";


    private SdkContext() {
        settings = new SdkConfig();
        userStore = new LoginManager3();
    }

    /**
     * Order-insensitive comparison: null equals only null, and an empty set never equals null.
     */
    private static <T> boolean setsEqual(Set<T> lhs, Set<T> rhs) {
        if (lhs == null && rhs == null) return true;
        if (lhs == null || rhs == null) return false;
        if (lhs.size() == 0 && rhs.size() == 0) return true;
        if (lhs.size() != rhs.size()) return false;
        // The sizes already match, so checking containment in one direction is enough for sets.
        for (T ch: rhs) {
            if(!lhs.contains(ch)) return false;
        }
        return true;
    }

    public static SdkConfig getSettings(){
        return SdkContext.getInstance().settings;
    }
    public static SdkContext getInstance(){
        // The check and the creation run under the class lock, so concurrent first calls create a
        // single instance.
        synchronized (SdkContext.class) {
            if (instance == null) {
                instance = new SdkContext();
            }
        }
        return instance;
    }

    public static LoginManager3 getUserStore() {
        return SdkContext.getInstance().userStore;
    }

    public void setDebug(boolean debug) {
        Logger2.setEnabled(debug);
        // Logging always follows the argument, but the debug field changes only while a login is
        // in progress.
        if (!getUserStore().isLoggingIn()) return;
        this.debug = debug;
    }

    public String getChannel() {
        if (this.gameConfig != null) {
            return gameConfig.appChannel;
        }
        return "";
    }

    public Context getAppContext() {
        return appContext;
    }

    public DeviceInfo3 getActivityHelper() {
        return activityHelper;
    }
    public void setPendingFlag(boolean pending) {
        this.settings.saveImage = pending;
    }
    public String getClientDebugValue() {
        return boolToFlag(clientDebug);
    }

    public boolean isDebug() {
        return debug;
    }

    public String getDebugValue() {
        return boolToFlag(debug);
    }

    public String getGameId() {
        if (gameConfig != null) {
            return gameConfig.gameId;
        }
        return "";
    }

    public String getJfGameId() {
        return gameConfig != null ? gameConfig.jfGameId : "";
    }

    public GameLanguage getLanguage() {
        return settings.language;
    }

    public float getScale() {
        return scale;
    }

    public String getUdid() {
        return udid;
    }

    /**
     * Reads settings.enableRequestPermission, the flag that setAutoLogin writes.
     */
    public boolean isAutoLoginEnabled() {
        return this.settings.enableRequestPermission;
    }

    public boolean isTestEnv() {
        return testEnv;
    }

    public boolean isGuestHidden() {
        return gameConfig == null ? false : gameConfig.hiddenGuest;
    }

    public boolean isRegisterBirthdayCloseBtnHidden() {
        // Unlike isGuestHidden, this needs a non-null gameConfig.
        return gameConfig.isHiddenRegisterBirthdayCloseBtn();
    }

    public boolean isGameConfigValid() {
        return gameConfig != null && !TextUtils.isEmpty(gameConfig.gameId) && !TextUtils.isEmpty(gameConfig.appChannel);
    }

    public boolean hasGameAndChannel() {
        return gameConfig != null && !TextUtils.isEmpty(gameConfig.gameId) && !TextUtils.isEmpty(gameConfig.appChannel);
    }

    public void setNotifyEnabled(boolean enabled) {
        this.settings.enableRequestPermissionRetry = enabled;
    }

    public String getChannelExt() {
        if(gameConfig == null) return null;
        return gameConfig.getChannelExtInfo();
    }

    /**
     * Returns true when there is no current config, or when the new one differs in a key field; in
     * that case the session is cleared and configChanged is raised. The UI flags and channel ext
     * info are copied onto the existing config even when false is returned, so they take effect
     * without the config being replaced.
     */
    private boolean applyConfig(GameConfig config) {
        if (config == null) return false;
        if (gameConfig != null) {
            gameConfig.hiddenGuest = config.hiddenGuest;
            gameConfig.hiddenCloseBtn = config.hiddenCloseBtn;
            gameConfig.setChannelExtInfo(config.getChannelExtInfo());
            gameConfig.setHiddenRegisterBirthdayCloseBtn(config.isHiddenRegisterBirthdayCloseBtn());
            if (isConfigChanged(config)) {
                userStore.clearSession();
                userStore.configChanged.set(true);
            } else return false;
        }
        return true;
    }

    public void setAutoLogin(boolean enabled) {
        // Forced off when the device helper reports a target-SDK-29 app on Android 10; initHelper
        // must have set activityHelper first.
        settings.enableRequestPermission = enabled && !activityHelper.isTargetSdk29AndAndroid10();
    }

    public boolean isChannelAllowed(int channelCode) {
        if (channelCode == LoginPlatform.GUEST.getCode()) return true;
        // Codes 28 and 29 follow the NT_PASSPORT entry: forbidding NT_PASSPORT's code also blocks
        // them, while forbidding 28 or 29 directly has no effect. Guest is allowed whatever the
        // forbidden set holds.
        if (channelCode ==  LoginPlatform.NT_PASSPORT.getCode() || channelCode ==  28 || channelCode ==  29) {
            return !gameConfig.forbidChannels.contains(LoginPlatform.NT_PASSPORT.getCode());
        } else {
            return !gameConfig.forbidChannels.contains(channelCode);
        }
    }

    public void setAccountName(String accountName) {
        // Changing from one non-null value to a different one resets the plugin; the first
        // assignment from null does not.
        if (null != this.settings.skinPath && !this.settings.skinPath.equals(accountName)) {
            PluginHelper.resetPlugin();
        }
        this.settings.skinPath = accountName;
    }

    public boolean isNotifyEnabled() {
        return settings.enableRequestPermissionRetry;
    }

    public synchronized void initHelper(Activity activity) {
        if(activityHelper == null) {
            activityHelper = new DeviceInfo3(activity);
        }
    }

    public synchronized void init(Activity activity, String udid, GameConfig config) {
        Logger2.log("SDKContext init");
        // Holds the same class lock as getInstance while the state is filled in.
        synchronized (SdkContext.class) {
            this.udid = udid;
            this.highMemory = isHighMemoryDevice(activity);
            this.appContext = activity.getApplicationContext();
            settings.setGuestName(SettingsStore.loadGuestName(this.appContext, config.gameId));
            // These stored flags seed the settings first, so they stand when applyConfig rejects
            // an unchanged config; otherwise setGameConfig reloads first-login from the same
            // store.
            AccountBindState state = new AccountInfoRequest(this.appContext, config.gameId).getSettingsStore().load();
            settings.setFirstLogin(state.autoLogin);
            settings.setFirstGuest(state.autoRelogin);
            setGameConfig(activity, config);
            return;
        }
    }

    public void clearSession(Context context) {
        // Needs gameConfig; clears the stored device record for the game and resets the host.
        new AccountInfoRequest(context, gameConfig.gameId).getDeviceStore().clearDevice();
        settings.resetHost();
    }

    public void onSaveInstanceState(Bundle bundle) {
        Logger2.log("onSaveInstanceState:enter");
        if (bundle == null) {
            return;
        }
        bundle.putString("udid", udid);
        // gameConfig and settings.language must be non-null here.
        bundle.putString("game_id", gameConfig.gameId);
        bundle.putString("jf_game_id", gameConfig.jfGameId);
        bundle.putString("app_channel", gameConfig.appChannel);
        bundle.putBoolean("debug", debug);
        bundle.putBoolean("client_debug", clientDebug);
        bundle.putString("host", settings.host);
        bundle.putInt("language", settings.language.index());
        settings.saveState(bundle);
        userStore.saveAutoLogin(bundle);
    }

    public void setHostUrl(String host_url) {
        if (TextUtils.isEmpty(host_url)) {
            testEnv = false;
            return;
        }
        String trimmed = host_url.trim();
        if (!(trimmed.startsWith("https://") || trimmed.startsWith("http://"))) {
            testEnv = false;
            return;
        }
        try {
            String host = Uri.parse(trimmed).getHost();
            // An http or https URL whose host contains "test" marks a test environment; other
            // schemes, empty input or a parse failure clear the flag.
            testEnv = host != null && host.contains("test");
        } catch (Throwable e) {
            testEnv = false;
        }
    }

    public boolean isHighMemoryDevice(Context context) {
        boolean result = true;
        ActivityManager manager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        if (manager != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            // Uses decimal megabytes, so 800 MB or less of total memory counts as low memory; if
            // the service is unavailable, the device is treated as high memory.
            long availMb = info.availMem / 1000000;
            long totalMb = info.totalMem / 1000000;
            if (totalMb <= 800) {
                result = false;
            }
        }

        return result;
    }
    public synchronized void setGameConfig(Context context, GameConfig config) {
        if (!applyConfig(config)) return;
        gameConfig = config;
        // On first open, the permission state starts as not requested; otherwise the stored
        // forceLogin flag fills hasRequestPermission.
        if (settings.isFirstOpen()) {
            settings.setFirstLogin(true);
            settings.hasRequestPermission = false;
        } else {
            AccountBindState state = new AccountInfoRequest(context, config.gameId)
                    .getSettingsStore()
                    .load();
            settings.setFirstLogin(state.autoLogin);
            settings.hasRequestPermission = state.forceLogin;
        }
        settings.language = config.language;
        // Reached only when applyConfig accepted the config, so an unchanged config keeps the
        // earlier host, language and debug settings.
        settings.setDefaultHost(config.host);
        this.clientDebug = config.debug;
        this.debug = config.debug;
        Logger2.setEnabled(debug);
    }

    public String getUserTag() {
        return userTag;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    private String boolToFlag(boolean flag) {
        return (flag ? "1" : "0");
    }

    public void setLanguage(GameLanguage language){
        // A real language change clears the session before the settings and plugin switch; passing
        // the same language only re-applies it.
        if(language != null && language != settings.language) {
            userStore.clearSession();
        }
        if(language!= null) {
            settings.language = language;
        PluginHelper.updateLanguage(language);
    }
    }

    private boolean isConfigChanged(GameConfig config) {
        // config.host, appChannel and gameId must be non-null, since equals is called on them.
        return !config.host.equals(gameConfig.host) ||
                config.language != gameConfig.language ||
                !config.appChannel.equals(gameConfig.appChannel) ||
                !config.gameId.equals(gameConfig.gameId) ||
                !setsEqual(config.forbidChannels, gameConfig.forbidChannels)||
                config.debug != gameConfig.debug;
    }

    public void onRestoreInstanceState(Bundle bundle) {
        Logger2.log("onRestoreInstanceState:enter");
        if (bundle == null) {
            return;
        }
        udid = bundle.getString("udid", "");
        String gameId = bundle.getString("game_id", "");
        String jfGameId = bundle.getString("jf_game_id", "");
        String appChannel = bundle.getString("app_channel", "");
        // Missing keys fall back to empty ids, the default host and English.
        String host = bundle.getString("host", "https://sdk.example");
        int languageIndex = bundle.getInt("language", GameLanguage.EN.index() );
        debug = bundle.getBoolean("debug");
        clientDebug = bundle.getBoolean("client_debug");
        settings.restoreState(bundle);
        userStore.restoreAutoLogin(bundle);
        // Only these fields are rebuilt: forbidden channels and UI flags start empty or false, and
        // the config's debug comes from the client flag.
        gameConfig = new GameConfig(gameId, appChannel, host, GameLanguage.getInstance(languageIndex), clientDebug);
        gameConfig.setJfGameId(jfGameId);

    }

    public boolean shouldHideCloseBtn(ActionType type) {
        // Hidden when configured, or when getUserStore().canBindWith(type) is true.
        return gameConfig.isHiddenCloseBtn() ||
                getUserStore().canBindWith(type);
    }

    public void setUserTag(String user_tag) {
        this.userTag = user_tag;
    }

    public interface FailureCallback {
        void onFailure(int errorCode, String cause);
    }
}
