/*
 * Keeps the process-wide login state. This is the channel config installed by setSession, the
 * login and kid-protection parameters in userInfo, per-user info cached by userId, an account
 * store, and the flags that the login flow and account screens set. Many getters read one field of
 * channelConfig or userInfo and return a fixed default when that object is null, so callers may
 * ask before configuration or after clearSession. clearSession drops the config, cached items,
 * stored accounts and pending image URLs. The auto-login switch outlives activity recreation
 * through saveAutoLogin and restoreAutoLogin, under the "can_auto_login" key.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class LoginManager3 {
    /**
     * The last login result; getBoundPlatforms reads its loginTypes list.
     */
    private LoginInfo2 listener;
    /**
     * Starts true and is written only through restoreAutoLogin or direct set calls, so a fresh
     * process allows auto login.
     */
    public AtomicBoolean autoLoginEnabled = new AtomicBoolean(true);
    private boolean initialized = false;
    /** Set while a login flow runs (MpayOverseaApi refuses a second call meanwhile). */
    public final AtomicBoolean loginInProgress = new AtomicBoolean(false);
    /**
     * userId to UserInfoResult, created lazily by putCachedItem or clearSession. Until then
     * getCachedItem returns an empty result instead of looking up.
     */
    private HashMap cachedItems;
    /**
     * Returned as is while userInfo is null. getDefaultChannel overwrites it with
     * userInfo.version, so that version keeps being returned if userInfo is later set back to
     * null.
     */
    private String defaultChannel = "01012000";
    /** Set when the game config changed and the session was cleared for it. */
    public final AtomicBoolean configChanged = new AtomicBoolean(false);
    private int accountCount;
    /**
     * Null before setSession and after clearSession; nearly every getter below checks it and falls
     * back to a default.
     */
    private ChannelConfig channelConfig;
    private LoginRequestParams userInfo;
    private int resultCode;
    private int flowType;
    private String channelId = null;
    /**
     * Filled by cacheResource and emptied by clearSession; getPendingImageUrls hands out this same
     * list.
     */
    private ArrayList pendingImageUrls = new ArrayList();
    /**
     * setExtras replaces the contents in place, so a list obtained from getExtras earlier sees the
     * new elements.
     */
    private ArrayList extras = new ArrayList();
    private LoginPlatform selectedChannel = LoginPlatform.UNKNOWN;
    private ActionType loginType = ActionType.LOGIN;
    /**
     * clearSession releases it but keeps the same instance, so getAccountStore always returns one
     * object.
     */
    private TokenHolder accountStore = new TokenHolder();
    /**
     * Never null: setUserId and setUserToken turn null into an empty string.
     */
    private String userId = "";
    private String userToken = "";

    public LoginManager3() {
    }

    public synchronized void setListener(LoginInfo2 listener) {
        this.listener = listener;
    }

    public synchronized LoginInfo2 getListener() {
        return listener;
    }

    /** The platforms bound to the last login result (setListener); empty before one. */
    public synchronized ArrayList getBoundPlatforms() {
        // Returns the listener's own list, not a copy, when one is set. Before any listener, or
        // when its list is null, it returns a new empty list each call.
        return listener == null || listener.loginTypes == null ? new ArrayList() : listener.loginTypes;
    }

    public LoginPlatform getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Lazily creates the map on the first put. A later put for the same userId replaces the
     * earlier item.
     */
    public synchronized void putCachedItem(String userId, UserInfoResult item) {
        if (cachedItems == null) {
            cachedItems = new HashMap();
        } else {
            cachedItems.remove(userId);
        }
        cachedItems.put(userId, item);
    }

    public PagedList getDeviceData() {
        // An empty PagedList stands in until a config is set.
        return channelConfig == null ? new PagedList() : channelConfig.serverList;
    }

    public void restoreAutoLogin(Bundle state) {
        if (state == null) {
            return;
        }
        // A bundle without the key keeps auto login on (default true).
        boolean value = state.getBoolean("can_auto_login", true);
        autoLoginEnabled.set(value);
    }

    public String getPsnTicket() {
        // Reads the same PSN entry name as getPsnToken; both go through getChannelName and return
        // null without config or entry.
        return getChannelName(LoginPlatform.PSN);
    }

    public ChannelConfig.QuickLoginConfig getQuickLoginConfig() {
        // Without config both quick-login switches are off.
        return channelConfig == null ? new ChannelConfig.QuickLoginConfig(false, false) : channelConfig.quickLoginConfig;
    }

    /** The login-code polling of the web logins: its interval and how long the first wait lasts (ms). */
    public int getRetryDelay() {
        // Falls back to 1000 ms when no config is set; getRequestTimeout uses the same fallback.
        return channelConfig == null ? 1000 : channelConfig.loginCodePollInterval;
    }

    public int getRequestTimeout() {
        return channelConfig == null ? 1000 : channelConfig.loginCodeStartDuration;
    }

    public boolean isLinkEnabled() {
        return channelConfig != null && channelConfig.linkAccountEnable;
    }

    public int getGuestCountdown() {
        // Falls back to a 5-count guest countdown without config.
        return channelConfig == null ? 5 : channelConfig.channelAutoLogin.guestLoginCountdown;
    }

    /** The login page's privacy text (login_config.privacy_text) and whether the new privacy mode shows it. */
    public String getPrivacyContent() {
        return channelConfig == null ? "" : channelConfig.privacyText;
    }

    public boolean isPrivacyEnabled() {
        // Any non-zero mode counts as enabled, e.g. 2 gives true and 0 gives false.
        return channelConfig != null && channelConfig.newPrivacyMode != 0;
    }

    /** A restore that the account screens started and that ends with the screen. */
    public boolean hasPendingRestore() {
        return pendingRestore;
    }

    public void setPendingRestore(boolean pending) {
        pendingRestore = pending;
    }

    /** A page result (URL) that the account screen hands to the game when it closes. */
    public String getPendingUrl() {
        return pendingUrl;
    }

    public void setPendingUrl(String url) {
        pendingUrl = url;
    }

    /** A migration whose account is bound first (BIND_FOR_MIGRATE, WebLoginPageHandler); nothing sets it yet. */
    public boolean hasMigration() {
        return pendingMigration;
    }

    /** The bind page's switches from the game config: passport proxy, all bound accounts shown, unbind allowed, passport guide. */
    public boolean isPassportProxy() {
        return channelConfig != null && channelConfig.passportProxy;
    }

    public boolean isShowAllBoundAccounts() {
        return channelConfig != null && channelConfig.showAllBoundAccounts;
    }

    public boolean isUnbindEnabled() {
        return channelConfig != null && channelConfig.unbindAccountEnable;
    }

    public boolean isGuidePassport() {
        return channelConfig != null && channelConfig.needGuidePassport;
    }

    /** The config's minor_v2_config: its mode picks the age request (2: age stage). */
    public DeviceBlockConfig getMinorConfig() {
        // Without config, the value DeviceBlockConfig.parse gives for null serves as the default.
        return channelConfig == null ? DeviceBlockConfig.parse(null) : channelConfig.minorV2Config;
    }

    /** Whether the device's accounts are restored from the server on a first start (need_device_recovery). */
    public boolean needDeviceRecovery() {
        return channelConfig != null && channelConfig.needDeviceRecovery;
    }

    /** The hosts whose pages may use the JS bridge (the config's jsbridge_whitelist). */
    public ArrayList<String> getJsBridgeWhitelist() {
        return channelConfig == null ? new ArrayList<String>() : channelConfig.jsBridgeWhitelist;
    }

    /** The URL prefixes that web pages hand to other apps (the config's urlscheme_whitelist). */
    public ArrayList<String> getUrlSchemeWhitelist() {
        return channelConfig == null ? new ArrayList<String>() : channelConfig.urlSchemeWhitelist;
    }

    /** The age details the LVU page gave (LoginTask3 sends them with each request). */
    public static class Profile {
        public String isoCode;
        public String birthday;
    }

    private final Profile profile = new Profile();
    private volatile boolean deviceRegistered;
    private volatile boolean pendingRestore;
    private volatile String pendingUrl;
    private volatile boolean pendingMigration;

    public Profile getProfile() {
        return profile;
    }

    /** Whether the device was registered with the account server (DeviceInitLoginTask) in this process. */
    public boolean isDeviceRegistered() {
        return deviceRegistered;
    }

    public void setDeviceRegistered(boolean registered) {
        deviceRegistered = registered;
    }

    /** The number of accounts in the device's history (RecordStore). */
    /** A channel the config forces to its web login (force_webview), which ends in a login code. */
    public boolean useWebLogin(LoginPlatform platform) {
        // False when there is no config or no entry for the platform.
        ChannelConfig.AccountEntry entry = channelConfig == null ? null : channelConfig.getChannelItem(platform);
        return entry != null && entry.forceWebview;
    }

    public void updateAccountCount(int count) {
        accountCount = count;
    }

    public int getAccountCount() {
        return accountCount;
    }

    public synchronized void release() {
    }

    public synchronized ArrayList getPendingImageUrls() {
        return pendingImageUrls;
    }

    public boolean isHuaweiCode() {
        if (channelConfig == null) {
            return false;
        }
        ChannelConfig.AccountEntry info = (ChannelConfig.AccountEntry) channelConfig.channelItems.get(LoginPlatform.HUAWEI);
        // True only when the HUAWEI entry's api_type is exactly "code". The match is
        // case-sensitive, unlike isDmmGame.
        return info != null && !TextUtils.isEmpty(info.apiType) && info.apiType.equals("code");
    }

    public String getPsnToken() {
        return getChannelName(LoginPlatform.PSN);
    }

    public String getAccountTitle() {
        return channelConfig == null ? "" : channelConfig.accountTitle;
    }

    public void setFlowType(int type) {
        this.flowType = type;
    }

    public String getSupportUrl() {
        return channelConfig == null ? "" : channelConfig.supportUrl;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getAccountSubtitle() {
        return channelConfig == null ? "" : channelConfig.accountSubtitle;
    }

    public boolean isPolicyAllowed() {
        // False without config, so the policy is treated as not allowed until configured.
        return channelConfig != null && channelConfig.policy.isAllowed();
    }

    public boolean isConfigEnabled() {
        // Defaults to true before configuration.
        return channelConfig == null ? true : channelConfig.configEnabled;
    }

    public boolean isVerificationNeeded() {
        // Only a verificationMode of exactly 1 turns verification off. For example, 0 or 2 gives
        // true, and so does a missing config.
        return channelConfig == null ? true : channelConfig.verificationMode == 1 ? false : true;
    }

    public String getDmmToken() {
        return getChannelName(LoginPlatform.DMM);
    }

    public int getPolicyLevel() {
        // Default policy level 5 when no config is set.
        return channelConfig == null ? 5 : channelConfig.policy.getLevel();
    }

    public boolean isSilentLogin() {
        return channelConfig == null ? false : channelConfig.silentLogin;
    }

    public boolean canAutoLoginWith(ActionType type) {
        // Needs loginStyle 4, a visible guest entry and an action type that does not need the
        // account page; any missing condition or a missing config gives false.
        return channelConfig == null ? false : channelConfig.loginStyle == 4 && !SdkContext.getInstance().isGuestHidden() && !ActionType.needsAccountPage(type);
    }

    public boolean isGoogleGamesV2() {
        if (channelConfig == null) {
            return false;
        }
        ChannelConfig.AccountEntry info = (ChannelConfig.AccountEntry) channelConfig.channelItems.get(LoginPlatform.GOOGLE);
        return info != null && !TextUtils.isEmpty(info.apiType) && info.apiType.equals("games_v2");
    }

    public boolean isLoginMode() {
        // Styles 1 and 5 count as login mode. Style 5 alone also makes isSpecialMode true, styles
        // 2 and 4 make isAltMode true, and style 6 makes isRestricted true.
        return channelConfig == null ? false : channelConfig.loginStyle == 1 || channelConfig.loginStyle == 5;
    }

    public boolean isRestricted() {
        return channelConfig == null ? false : channelConfig.loginStyle == 6;
    }

    public boolean hasPolicyTwo() {
        return channelConfig == null ? false : channelConfig.policyConfig.type == 2;
    }

    public boolean isAltMode() {
        return channelConfig == null ? false : channelConfig.loginStyle == 2 || channelConfig.loginStyle == 4;
    }

    public boolean needsStoragePermission(Context context) {
        // True only when auto login is on, the user store's session is not ok and
        // WRITE_EXTERNAL_STORAGE is not granted.
        return SdkContext.getInstance().isAutoLoginEnabled() && !SdkContext.getUserStore().isSessionOk() && !SdkUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public boolean isRefreshable() {
        return channelConfig == null ? false : channelConfig.verifyStatus;
    }

    public void setBusy(boolean busy) {
        loginInProgress.set(busy);
    }

    public boolean isGuestAllowed() {
        return channelConfig != null && channelConfig.guestAllowed;
    }

    public boolean isRemembered() {
        return channelConfig == null ? false : channelConfig.remembered;
    }

    /**
     * The map is cleared, or created if it never existed, so later getCachedItem calls look up in
     * it. Resetting initialized and channelConfig last makes every config getter return its
     * default afterwards. userInfo, the listener, user id and token and the screen flags are left
     * untouched.
     */
    public void clearSession() {
        if (cachedItems != null) {
            cachedItems.clear();
        } else {
            cachedItems = new HashMap();
        }
        accountStore.release();
        pendingImageUrls.clear();
        release();
        initialized = false;
        channelConfig = null;
    }

    public boolean isNewAccount() {
        return channelConfig == null ? false : channelConfig.newAccount;
    }

    public LoginRequestParams getUserInfo() {
        return userInfo;
    }

    public void setExtras(List extras) {
        this.extras.clear();
        // Copies the elements into the kept list rather than storing the caller's list.
        this.extras.addAll(extras);
    }

    public boolean isDmmGame() {
        if (channelConfig == null) {
            return false;
        }
        ChannelConfig.AccountEntry info = (ChannelConfig.AccountEntry) channelConfig.channelItems.get(LoginPlatform.DMM);
        if (info != null) {
            Logger2.log("dmm api type:" + info.apiType);
        } else {
            Logger2.log("dmm api type: null");
        }
        // Logs the api type on each call. The match with "dmm_game" ignores case, so "DMM_GAME"
        // also gives true.
        return info != null && !TextUtils.isEmpty(info.apiType) && info.apiType.equalsIgnoreCase("dmm_game");
    }

    public ArrayList getChannels() {
        return channelConfig == null ? new ArrayList() : channelConfig.channels;
    }

    public LoginPlatform getCurrentChannel() {
        // Maps the config's singleLoginType code through LoginPlatform.fromCode; UNKNOWN without
        // config.
        return channelConfig == null ? LoginPlatform.UNKNOWN : LoginPlatform.fromCode(channelConfig.singleLoginType);
    }

    public boolean isLoadedOk() {
        // True before userInfo is set; afterwards it reports the guest flag of userInfo.
        return userInfo == null ? true : userInfo.getGuest();
    }

    public String getChannelIdValue() {
        return channelId;
    }


    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public boolean isGoogleGames() {
        if (channelConfig == null) {
            // Unlike the other api-type checks, this returns true when no config is set. With a
            // config it needs the GOOGLE entry's api_type to equal "games".
            return true;
        }
        ChannelConfig.AccountEntry info = (ChannelConfig.AccountEntry) channelConfig.channelItems.get(LoginPlatform.GOOGLE);
        return info != null && !TextUtils.isEmpty(info.apiType) && info.apiType.equals("games");
    }


    /** A Google login that always asks the account chooser (api_type "switch"), GoogleSwitchLogin. */
    public boolean useGoogleSwitchLogin() {
        ChannelConfig.AccountEntry info = channelConfig == null ? null : (ChannelConfig.AccountEntry) channelConfig.channelItems.get(LoginPlatform.GOOGLE);
        // Writing the constant first makes a null api type give false; a missing config or GOOGLE
        // entry also gives false.
        return info != null && "switch".equals(info.apiType);
    }

    public TokenHolder getAccountStore() {
        return accountStore;
    }

    public ArrayList getDisplayItems() {
        // Returns null, not an empty list, before configuration.
        return channelConfig == null ? null : channelConfig.displayItems;
    }

    /**
     * Reads the position that userInfo.params maps to this channel id; the values must be
     * Integers. Returns -1 when there is no userInfo, no params, or no entry. For example, params
     * {"a": 2} gives 2 for "a" and -1 for "b".
     */
    public int getChannelOrder(String channelId) {
        if (userInfo == null) {
            return -1;
        }
        HashMap order = userInfo.params;
        if (order == null) {
            return -1;
        }
        Integer value = (Integer) order.get(channelId);
        return value != null ? value : -1;
    }

    public String getTwitterToken() {
        return getChannelName(LoginPlatform.TWITTER);
    }

    public int getRetryCount() {
        return channelConfig == null ? 0 : channelConfig.retryCount;
    }

    public boolean isExtraFeatureEnabled() {
        return channelConfig != null && channelConfig.extraFeature;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId == null ? "" : userId;
    }

    public String getSteamTicket() {
        return getChannelName(LoginPlatform.STEAM);
    }

    public boolean isLoggingIn() {
        return loginInProgress.get();
    }

    public ArrayList getItems() {
        // An empty list stands in until a config is set.
        return channelConfig == null ? new ArrayList() : channelConfig.items;
    }

    public boolean hasStoragePermission(Context context) {
        // True as soon as any one condition holds: auto login off, the user store's session not
        // ok, permission requests disabled in the settings, or WRITE_EXTERNAL_STORAGE granted.
        // Only the last one checks the permission itself.
        return !SdkContext.getInstance().isAutoLoginEnabled() || !SdkContext.getUserStore().isSessionOk() || !SdkContext.getSettings().enableRequestPermission || SdkUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public int getFlowType() {
        return flowType;
    }

    public boolean isSpecialMode() {
        return channelConfig == null ? false : channelConfig.loginStyle == 5;
    }

    public String getAccountHint() {
        return channelConfig == null ? "" : channelConfig.accountHint;
    }

    public boolean isSecondaryMode() {
        // Only a secondaryMode of exactly 1 counts.
        return channelConfig == null ? false : channelConfig.secondaryMode == 1;
    }

    public String getNtPassportToken() {
        return getChannelName(LoginPlatform.NT_PASSPORT);
    }

    public String getInheritToken() {
        return getChannelName(LoginPlatform.INHERIT);
    }


    public boolean isSupported() {
        return channelConfig == null ? false : channelConfig.supported;
    }

    public ChannelConfig.Status getStatus() {
        // Without config a Status with both flags false is returned.
        return channelConfig == null ? new ChannelConfig.Status(false, false) : channelConfig.status;
    }

    public void setSession(ChannelConfig config) {
        this.channelConfig = config;
        // Setting a null config also resets initialized, the same as the end of clearSession.
        initialized = config != null;
    }

    public boolean canBindWith(ActionType type) {
        // Same conditions as canAutoLoginWith, with the policy also having to allow binding.
        return channelConfig == null ? false : channelConfig.loginStyle == 4 && channelConfig.policy.isBindAllowed() && !SdkContext.getInstance().isGuestHidden() && !ActionType.needsAccountPage(type);
    }

    public LoginPageConfig getAccountConfig() {
        return channelConfig == null ? new LoginPageConfig() : channelConfig.qrcodeConfig;
    }

    public LoginNoticeConfig getUserProfile() {
        // An empty LoginNoticeConfig stands in until userInfo is set; afterwards its alerter is
        // returned.
        return userInfo == null ? new LoginNoticeConfig() : userInfo.alerter;
    }

    public synchronized void cacheResource(String message) {
        // Null or empty URLs are dropped.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        pendingImageUrls.add(message);
    }


    public boolean isHostFlag() {
        return channelConfig == null ? false : channelConfig.hostFlag;
    }

    public void setResultCode(int code) {
        this.resultCode = code;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken == null ? "" : userToken;
    }

    public ArrayList getChannelEntries(LoginPlatform channel) {
        // Returns null when the config, its channel map or the channel's entry is missing;
        // otherwise it returns that entry's entries list itself.
        return (channelConfig == null || channelConfig.channelItems == null || channelConfig.channelItems.get(channel) == null) ? null : ((ChannelConfig.AccountEntry) channelConfig.channelItems.get(channel)).entries;
    }

    public ChannelConfig.AccountEntry getChannelConfig(LoginPlatform channel) {
        return channelConfig == null ? null : channelConfig.getChannelItem(channel);
    }

    public int getMaxWidth() {
        // Width and height both default to 2000 before configuration.
        return channelConfig == null ? 2000 : channelConfig.maxWidth;
    }

    public String getPassportManageUrl() {
        // Built from the settings host alone, so it works before any config is set.
        return SdkContext.getSettings().host + "/user_center/passport_manage";
    }

    public ChannelConfig.PassportTips getMainConfig() {
        return channelConfig == null ? null : channelConfig.passportTips;
    }

    public boolean isPassportEnabled() {
        return channelConfig != null && channelConfig.passportEnabled;
    }


    public void setLoginType(ActionType type) {
        this.loginType = type;
    }

    public String getPnToken() {
        return getChannelName(LoginPlatform.PN);
    }


    public boolean isChannelSingle(LoginPlatform channel) {
        if (channelConfig == null) {
            return false;
        }
        ChannelConfig.AccountEntry info = (ChannelConfig.AccountEntry) channelConfig.channelItems.get(channel);
        // Only a singleFlag of exactly 1 marks the channel as single; no config or no entry gives
        // false.
        return info != null && info.singleFlag == 1;
    }

    public int getMaxHeight() {
        return channelConfig == null ? 2000 : channelConfig.maxHeight;
    }

    public ArrayList getExtras() {
        return extras;
    }

    public TreeSet getOrderedSet() {
        return channelConfig == null ? new TreeSet() : channelConfig.orderedSet;
    }

    public ArrayList getSecondaryItems() {
        return channelConfig == null ? new ArrayList() : channelConfig.secondaryItems;
    }

    public boolean isSessionValid() {
        return channelConfig == null ? false : channelConfig.sessionValid;
    }

    public String getNickName(String userId, LoginPlatform channel) {
        UserInfoResult item = getCachedItem(userId);
        // getCachedItem returns an empty result when the map was never created and null for an
        // unknown userId. The latter gives null here without asking for a nickname.
        return item == null ? null : item.getNickname(channel);
    }

    public String getLoginChannelsJson(Context context) {
        // Gives an empty string without config, while a config whose channels all get filtered out
        // gives "[]".
        if (channelConfig == null || channelConfig.channels == null) {
            return "";
        }
        JSONArray json = new JSONArray();
        int count = channelConfig.channels.size();
        for (int i = 0; i < count; i++) {
            ChannelConfig.AccountEntry item = (ChannelConfig.AccountEntry) channelConfig.channels.get(i);
            // Keeps enabled entries and drops the MORE, INHERIT, QR_CODE, GAME_CENTER, TOKEN and
            // UNKNOWN entries. WECHAT, TIKTOK and VK stay only when LoginAvailability reports them
            // enabled on this device. For example, enabled GOOGLE and WECHAT entries with WeChat
            // unavailable yield a one-element array holding GOOGLE's code.
            if (item.platform != LoginPlatform.MORE
                    && item.platform != LoginPlatform.INHERIT
                    && item.platform != LoginPlatform.QR_CODE
                    && item.platform != LoginPlatform.GAME_CENTER
                    && item.platform != LoginPlatform.TOKEN
                    && item.platform != LoginPlatform.UNKNOWN
                    && (item.platform != LoginPlatform.WECHAT || LoginAvailability.isWechatEnabled(context))
                    && (LoginPlatform.TIKTOK != item.platform || LoginAvailability.isTiktokEnabled(context))
                    && (item.platform != LoginPlatform.VK || LoginAvailability.isVkEnabled(context))
                    && item.enabled) {
                json.put(item.platform.getCode());
            }
        }
        // Any exception while serialising gives an empty string instead of propagating.
        try {
            return json.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    public boolean isChannelAvailable(LoginPlatform channel) {
        if (LoginPlatform.UNKNOWN == channel || LoginPlatform.TOKEN == channel || LoginPlatform.MORE == channel) {
            // These three channels count as available even with no config.
            return true;
        }
        // Any other channel needs its own entry in the config; the passport check below then reads
        // the NT_PASSPORT entry instead.
        if (channelConfig == null || channelConfig.channelItems == null || channelConfig.channelItems.get(channel) == null) {
            return false;
        }
        // Passport-type channels share the NT passport entry's switch.
        if (LoginPlatform.isPassportType(channel)) {
            return ((ChannelConfig.AccountEntry) channelConfig.channelItems.get(LoginPlatform.NT_PASSPORT)).enabled;
        }
        return channelConfig.channelItems.get(channel).enabled;
    }

    public boolean isSessionOk() {
        // True before configuration; afterwards the config decides.
        return channelConfig == null ? true : channelConfig.isSessionOk();
    }

    public boolean isNotRestricted() {
        // False without config, so the "not restricted" state needs a config saying so.
        return channelConfig == null ? false : !channelConfig.restricted;
    }

    public boolean isAutoLoginEnabled() {
        return channelConfig != null && channelConfig.autoLoginEnabled;
    }


    public int getLevel() {
        return channelConfig == null ? 0 : channelConfig.level;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Parses the entry's color string with Color.parseColor, e.g. "#FF0000" gives 0xFFFF0000. alt
     * picks altStyle's color instead of style's. A missing entry, style or color, or a string that
     * fails to parse, gives null.
     */
    public Integer getChannelColor(boolean alt, LoginPlatform channel) {
        if (channel == null) {
            return null;
        }
        ChannelConfig.AccountEntry item = (ChannelConfig.AccountEntry) channelConfig.channelItems.get(channel);
        if (alt) {
            if (item == null || item.altStyle == null || TextUtils.isEmpty(item.altStyle.color)) {
                return null;
            }
            try {
                return Color.parseColor(item.altStyle.color);
            } catch (Exception ignored) {
                return null;
            }
        } else {
            if (item == null || item.style == null || TextUtils.isEmpty(item.style.color)) {
                return null;
            }
            try {
                return Color.parseColor(item.style.color);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    public boolean isSessionActive() {
        // True before configuration. With a config, it needs both the initialized flag from
        // setSession and the config's sessionActive.
        return channelConfig == null ? true : initialized && channelConfig.sessionActive;
    }




    public void setUserInfo(LoginRequestParams info) {
        this.userInfo = info;
    }


    public HashMap getExtraInfoMap() {
        return userInfo == null ? new HashMap() : userInfo.extras;
    }

    public ArrayList getSavedItems() {
        return userInfo == null ? null : userInfo.loginList;
    }

    public String getDefaultChannel() {
        // Each call with userInfo set also stores its version as the new fallback.
        return userInfo == null ? defaultChannel : (defaultChannel = userInfo.version);
    }

    public void setSelectedChannel(LoginPlatform channel) {
        selectedChannel = channel;
    }

    public synchronized UserInfoResult getCachedItem(String userId) {
        // Before the map exists this returns a new empty result; afterwards an unknown userId
        // gives null.
        return cachedItems == null ? new UserInfoResult() : (UserInfoResult) cachedItems.get(userId);
    }

    /**
     * Returns null unless the config has icons enabled and context, name and channel are all
     * given. It then loads the entry's background image at the requested size and wraps it as a
     * Drawable, giving null if loading fails.
     */
    public Drawable getChannelIcon(Context context, String name, boolean alt, LoginPlatform channel, int width, int height) {
        Bitmap bitmap;
        if (channelConfig == null || !channelConfig.iconEnabled) {
            return null;
        }
        if (context == null || TextUtils.isEmpty(name) || channel == null) {
            return null;
        }
        bitmap = loadIconBitmap(context, name, alt, channel, width, height);
        if (bitmap == null) {
            return null;
        }
        return UiUtils.toDrawable(context, bitmap);
    }

    /**
     * Same checks and flow as getChannelIcon, but loads the entry's small image instead of its
     * background.
     */
    public Drawable getChannelGraphic(Context context, String name, boolean alt, LoginPlatform channel, int width, int height) {
        Bitmap bitmap;
        if (channelConfig == null || !channelConfig.iconEnabled) {
            return null;
        }
        if (context == null || TextUtils.isEmpty(name) || channel == null) {
            return null;
        }
        bitmap = loadGraphicBitmap(context, name, alt, channel, width, height);
        if (bitmap == null) {
            return null;
        }
        return UiUtils.toDrawable(context, bitmap);
    }

    /**
     * alt reads the entry's altStyle and otherwise its style. A missing entry, style or background
     * URL gives null before ImageLoader is asked.
     */
    private Bitmap loadIconBitmap(Context context, String type, boolean alt, LoginPlatform channel, int width, int height) {
        ChannelConfig.AccountEntry item = (ChannelConfig.AccountEntry) channelConfig.channelItems.get(channel);
        if (item == null) {
            return null;
        }
        ChannelConfig.ChannelIconConfig capture = item.altStyle;
        if (alt) {
            if (capture == null || !!TextUtils.isEmpty(capture.background)) {
                return null;
            }
            return ImageLoader.getInstance().getBitmap(capture.background, width, height);
        } else {
            ChannelConfig.IconConfig graphic = item.style;
            if (graphic == null || !!TextUtils.isEmpty(graphic.background)) {
                return null;
            }
            return ImageLoader.getInstance().getBitmap(graphic.background, width, height);
        }
    }

    /**
     * Same as loadIconBitmap but uses the small image URL of the chosen style.
     */
    private Bitmap loadGraphicBitmap(Context context, String type, boolean alt, LoginPlatform channel, int width, int height) {
        ChannelConfig.AccountEntry item = (ChannelConfig.AccountEntry) channelConfig.channelItems.get(channel);
        if (item == null) {
            return null;
        }
        ChannelConfig.ChannelIconConfig capture = item.altStyle;
        if (alt) {
            if (capture == null || !!TextUtils.isEmpty(capture.small)) {
                return null;
            }
            return ImageLoader.getInstance().getBitmap(capture.small, width, height);
        } else {
            ChannelConfig.IconConfig graphic = item.style;
            if (graphic == null || !!TextUtils.isEmpty(graphic.small)) {
                return null;
            }
            return ImageLoader.getInstance().getBitmap(graphic.small, width, height);
        }
    }

    /**
     * Returns the entry's name, or null when there is no config or no entry for the channel.
     */
    public String getChannelName(LoginPlatform channel) {
        String result = null;
        if (channelConfig == null) {
            return result;
        }
        ChannelConfig.AccountEntry item = (ChannelConfig.AccountEntry) channelConfig.channelItems.get(channel);
        if (item == null) {
            return result;
        }
        return item.name;
    }

    /**
     * Returns the background URL of the chosen style without loading it; a missing entry or style
     * gives null.
     */
    public String getIconUrl(boolean alt, LoginPlatform channel) {
        if (channel == null) {
            return null;
        }
        ChannelConfig.AccountEntry item = (ChannelConfig.AccountEntry) channelConfig.channelItems.get(channel);
        if (alt) {
            if (item == null) {
                return null;
            }
            ChannelConfig.ChannelIconConfig capture = item.altStyle;
            return capture == null ? null : capture.background;
        } else {
            if (item == null) {
                return null;
            }
            ChannelConfig.IconConfig graphic = item.style;
            return graphic == null ? null : graphic.background;
        }
    }

    /**
     * Reads the text of the regular style only; altStyle is never consulted here.
     */
    public String getChannelTitle(LoginPlatform channel) {
        if (channel == null || channelConfig == null) {
            return null;
        }
        ChannelConfig.AccountEntry item = (ChannelConfig.AccountEntry) channelConfig.channelItems.get(channel);
        if (item == null) {
            return null;
        }
        ChannelConfig.IconConfig graphic = item.style;
        if (graphic == null) {
            return null;
        }
        return graphic.text;
    }

    public void saveAutoLogin(Bundle state) {
        if (state == null) {
            return;
        }
        // Stores the switch under the key restoreAutoLogin reads, so a recreated activity gets it
        // back.
        state.putBoolean("can_auto_login", autoLoginEnabled.get());
    }

    // The account screens' state and switches.
    private volatile boolean securityVerified;
    private volatile boolean bindVerified;
    private volatile boolean accountChanged;
    private volatile boolean loginPending;
    /**
     * Holds the second-password page URL given to setSpwd.
     */
    private String spwd;
    /**
     * Kept by saveConfig and replaced on each call.
     */
    private LoginConfig loginConfig;

    /** Unbinding asks the account security check first (account_security_check). */
    public boolean isUnbindPromptEnabled() {
        // False without config, so no security check is asked for before configuration.
        return channelConfig != null && channelConfig.accountSecurityCheck;
    }

    /** Unbinding needs a security email (security_email.enable); the restore entry shows with it too. */
    public boolean isUnbindEmailRequired() {
        return channelConfig != null && channelConfig.securityEmailEnable;
    }

    public boolean isRestoreAccountEnabled() {
        return channelConfig != null && channelConfig.securityEmailEnable;
    }

    /** The security-mail code step was passed in this process. */
    public void setSecurityVerified(boolean verified) {
        securityVerified = verified;
    }

    /** The verify page after a bind was passed. */
    public void setBindVerified(boolean verified) {
        bindVerified = verified;
    }

    public boolean isBindVerified() {
        return bindVerified;
    }

    /** A bind or unbind changed the account while the user centre was open. */
    public void setAccountChanged(boolean changed) {
        accountChanged = changed;
    }

    public boolean isAccountChanged() {
        return accountChanged;
    }

    /** The second-password page the web page handed over. */
    public void setSpwd(String url) {
        spwd = url;
    }

    /** The user centre's tab config as last loaded. */
    public void saveConfig(LoginConfig config) {
        loginConfig = config;
    }

    public boolean isLoginPending() {
        return loginPending;
    }

    /** Data may cross platforms (game_config.platform_cross; true before configuration). */
    public boolean isPlatformCross() {
        return channelConfig == null || channelConfig.platformCross;
    }

    // The age pages' kid-protection config (KidProtectConfigRequest's answer kept in userInfo).
    /** use_default_birthday: the default birthday counts as a picked date. */
    public boolean isRequireDate() {
        // True before userInfo is set, as is isConfirmRequired.
        return userInfo == null || userInfo.loginEnabled;
    }

    /** need_reconfirm: the picked date or age group is confirmed in a dialog first. */
    public boolean isConfirmRequired() {
        return userInfo == null || userInfo.cancelable;
    }

    /** ban_minor_update: dates at or under the region's age limit are refused. */
    public boolean isAgeLimitEnabled() {
        // False before userInfo is set, so no age limit applies then.
        return userInfo != null && userInfo.exLogin;
    }

    /** privacy_guide_text_v2 of the kid-protection config. */
    public String getPolicyText() {
        // Empty string until userInfo is set.
        return userInfo == null ? "" : userInfo.account;
    }
}
