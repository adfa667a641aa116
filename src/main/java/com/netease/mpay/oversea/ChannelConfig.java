/*
 * Holds the parsed game config as a mutable set of public fields. Channels go in one at a time
 * through addChannel into channelItems. afterChannelsParsed then builds the sorted channels list
 * and the set of enabled codes from them. setup walks channels to queue the channels' images, so
 * it must run after afterChannelsParsed. The nested classes are value holders for a channel and
 * its button styles. Of them, Policy and ChannelAutoLogin stay writable, and the rest are
 * immutable.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * The game's config from /api/games/config (GameConfigApi): the login channels with their icons
 * and order, and the login, security, minor and web settings. Fields the answer does not carry
 * keep the values that LoginManager3 gives when no config is loaded.
 */
public class ChannelConfig {
    public int version;
    public boolean debugMode;
    /**
     * Only a few fields start away from false or 0: verifyStatus, platformCross, the styles,
     * persistence and securityEmailRestoreType. These starting values are what remain when the
     * answer leaves a field out.
     */
    public boolean verifyStatus = true;
    public boolean apiLogout;
    /**
     * Text fields start as empty strings and not null, so readers can call methods on them
     * directly; filePickerUploadUrl is the exception and starts null.
     */
    public String region = "";
    public int loginStyle = 1;
    public int singleLoginType;
    public int loginPageStyleV2 = 1;
    public int historyPageStyle;
    public int persistence = 1;
    public String filePickerUploadUrl;
    public boolean forceBindEmailEnable;
    public boolean platformCross = true;
    public boolean linkAccountEnable;
    public int linkAccountMode;
    public boolean needGuidePassport;
    /**
     * Final and created here, so readers never find it null; its values change through its
     * setters.
     */
    public final ChannelAutoLogin channelAutoLogin = new ChannelAutoLogin();
    public boolean securityEmailEnable;
    public int securityEmailRestoreType = 1;
    public boolean reservedFlag;
    public String hydraApiKey = "";
    public String hydraHost = "";
    public boolean hydraEnable;
    public boolean bcSession;
    public boolean showAllBoundAccounts;
    public String privacyText = "";
    public String privacyGuideTextV2 = "";
    public String privacyGuideTextV2WithAgree = "";
    public int newPrivacyMode;
    public boolean needDeviceRecovery;
    public boolean recoveryAccountList;
    public int recoveryAccountCount;
    public boolean passportProxy;
    public int tokenLoginFailGuideType;
    /**
     * Null until an answer carries tips, unlike the nested configs created up front; minorV2Config
     * also starts null, so readers must check both.
     */
    public PassportTips passportTips;
    public StateHolder minorConfig = new StateHolder();
    public DeviceBlockConfig minorV2Config;
    public boolean accountSecurityCheck;
    public int loginCodePollInterval = 1000;
    public int loginCodeStartDuration = 1000;
    public boolean unbindAccountEnable;
    /** The account server's hosts (items), the list's version (cursor) and how long it holds, in seconds (total). */
    public final PagedList serverList = new PagedList();
    /**
     * Both whitelists are final and start empty, so an answer without them leaves empty lists and
     * their contents can only be added to, never swapped out.
     */
    public final ArrayList<String> jsBridgeWhitelist = new ArrayList<>();
    public final ArrayList<String> urlSchemeWhitelist = new ArrayList<>();
    /**
     * Starts with quick login off and the role hidden; the field is not final, so a parsed value
     * replaces the whole object.
     */
    public QuickLoginConfig quickLoginConfig = new QuickLoginConfig(false, false);
    public LoginPageConfig qrcodeConfig = new LoginPageConfig();

    // Read by LoginManager3 but not carried by the answer: they keep its no-config values.
    public String hostUrl = "";
    public String accountTitle = "";
    public String supportUrl = "";
    public String accountSubtitle = "";
    public final Policy policy = new Policy();
    public final Policy policyConfig = new Policy();
    public boolean configEnabled = true;
    public int verificationMode;
    public boolean silentLogin;
    public boolean guestAllowed;
    public boolean remembered;
    public boolean newAccount;
    public final ArrayList<AccountEntry> displayItems = new ArrayList<>();
    public int retryCount;
    public boolean extraFeature;
    public final ArrayList<AccountEntry> items = new ArrayList<>();
    public String accountHint = "";
    public int secondaryMode;
    public boolean supported;
    /**
     * Starts hidden and not closable; both the field and Status's members are final, so these
     * values stay for the life of the config.
     */
    public final Status status = new Status(false, false);
    public boolean hostFlag;
    public int maxWidth = 2000;
    public int maxHeight = 2000;
    public boolean passportEnabled;
    public final ArrayList<AccountEntry> secondaryItems = new ArrayList<>();
    public boolean sessionValid;
    public boolean sessionActive = true;
    public boolean restricted;
    public boolean autoLoginEnabled;
    public int level;
    public boolean iconEnabled;

    /**
     * The result depends on sessionActive alone; sessionValid plays no part in it.
     */
    public boolean isSessionOk() {
        return sessionActive;
    }

    /** The channels by platform, and (afterChannelsParsed) in their priority order. */
    public final HashMap<LoginPlatform, AccountEntry> channelItems = new HashMap<>();
    /**
     * Rebuilt from channelItems by afterChannelsParsed and empty until then, so setup finds
     * nothing to cache if it runs first.
     */
    public final ArrayList<AccountEntry> channels = new ArrayList<>();
    /** The codes of the enabled channels. */
    public final TreeSet<Integer> orderedSet = new TreeSet<>();

    /**
     * A second entry for the same platform replaces the first; channels and orderedSet are left as
     * they are until afterChannelsParsed runs.
     */
    public void addChannel(LoginPlatform platform, AccountEntry entry) {
        channelItems.put(platform, entry);
    }

    /** Queues the channels' button and icon images: the pages take them from the image cache, which CacheClearTask fills. */
    public void setup(Context context, String gameId) {
        for (AccountEntry e : channels) {
            // Either style may be null; each style present queues both its background and its
            // small image with the user store.
            if (e.style != null) {
                SdkContext.getUserStore().cacheResource(e.style.background);
                SdkContext.getUserStore().cacheResource(e.style.small);
            }
            if (e.altStyle != null) {
                SdkContext.getUserStore().cacheResource(e.altStyle.background);
                SdkContext.getUserStore().cacheResource(e.altStyle.small);
            }
        }
    }

    public AccountEntry getChannelItem(LoginPlatform platform) {
        return channelItems.get(platform);
    }

    /** Orders the channels by priority (a channel without one, -1, goes last) and lists the enabled codes. */
    public void afterChannelsParsed() {
        // Clearing first makes a repeated call rebuild the list instead of appending duplicates.
        channels.clear();
        channels.addAll(channelItems.values());
        // A negative order sorts as Integer.MAX_VALUE. For example, orders 2, -1 and 0 come out as
        // 0, 2, then the -1 channel. Equal orders keep the HashMap's iteration order, which is not
        // defined.
        Collections.sort(channels, (a, b) -> Integer.compare(a.order < 0 ? Integer.MAX_VALUE : a.order,
                b.order < 0 ? Integer.MAX_VALUE : b.order));
        orderedSet.clear();
        for (AccountEntry e : channels) {
            // Only enabled channels add their code. The TreeSet keeps the codes in ascending
            // number order, each code once, whatever the priority order of channels.
            if (e.enabled) {
                orderedSet.add(e.platform.getCode());
            }
        }
    }

    /** A login policy: whether it allows login and binding, its type and level. */
    public static class Policy {
        public int type;
        /**
         * A new Policy allows neither login nor binding, with type 0 and level 5, until its public
         * fields are set.
         */
        public int level = 5;
        public boolean allowed;
        public boolean bindAllowed;

        public boolean isAllowed() {
            return allowed;
        }

        public boolean isBindAllowed() {
            return bindAllowed;
        }

        public int getLevel() {
            return level;
        }
    }

    /** Whether the channel page shows and whether it closes itself. */
    public static class Status {
        public final boolean shown;
        public final boolean closable;

        public Status(boolean shown, boolean closable) {
            this.shown = shown;
            this.closable = closable;
        }
    }

    /** One login channel of the config. */
    public static class AccountEntry {
        public final LoginPlatform platform;
        public final boolean enabled;
        public final String url;
        public final IconConfig style;
        public final ChannelIconConfig altStyle;
        public final boolean banRegister;
        public final boolean forceWebview;
        public final String apiType;
        /**
         * The sort key for afterChannelsParsed: lower values first, and any negative value after
         * all others.
         */
        public final int order;
        /**
         * afterChannelsParsed sorts on order alone; this value takes no part in that sort.
         */
        public final int autoLoginOrder;
        public final EndpointPair agreementLink;
        public final int allowBindMode;
        public final int loginMode;
        /**
         * Filled through addPermission; since it is a list, the same permission added twice
         * appears twice.
         */
        public final ArrayList<String> entries = new ArrayList<>();
        /** Not in the answer: 1 when the channel is the single login. */
        public int singleFlag;
        /** Not in the answer: the channel's name for the token logins. */
        public String name;

        /**
         * Every field except entries, singleFlag and name is fixed here; those three are set or
         * filled later.
         */
        public AccountEntry(LoginPlatform platform, boolean enabled, String url, IconConfig style, ChannelIconConfig altStyle,
                            boolean banRegister, boolean forceWebview, String apiType, int order, int autoLoginOrder,
                            EndpointPair agreementLink, int allowBindMode, int loginMode) {
            this.platform = platform;
            this.enabled = enabled;
            this.url = url;
            this.style = style;
            this.altStyle = altStyle;
            this.banRegister = banRegister;
            this.forceWebview = forceWebview;
            this.apiType = apiType;
            this.order = order;
            this.autoLoginOrder = autoLoginOrder;
            this.agreementLink = agreementLink;
            this.allowBindMode = allowBindMode;
            this.loginMode = loginMode;
        }

        /** A permission the channel's login asks for. */
        public void addPermission(String permission) {
            entries.add(permission);
        }
    }

    /** A channel's button: background image, text colour and text, the bind text, the small icon. */
    public static class IconConfig {
        public final String background;
        public final String color;
        public final String text;
        public final String bindText;
        public final String small;

        public IconConfig(String background, String color, String text, String bindText, String small) {
            this.background = background;
            this.color = color;
            this.text = text;
            this.bindText = bindText;
            this.small = small;
        }
    }

    /** A channel's icon in the channel list. */
    public static class ChannelIconConfig {
        public final String background;
        public final String color;
        public final String text;
        public final String small;

        public ChannelIconConfig(String background, String color, String text, String small) {
            this.background = background;
            this.color = color;
            this.text = text;
            this.small = small;
        }
    }

    /** The texts of the passport and account-switch pages. */
    public static class PassportTips {
        public final String bindUserDescription;
        public final String switchAccountDescription;
        public final String loadUserConfirm;
        public final String switchOtherAccounts;
        public final String switchRecentAccounts;

        public PassportTips(String bindUserDescription, String switchAccountDescription, String loadUserConfirm,
                            String switchOtherAccounts, String switchRecentAccounts) {
            this.bindUserDescription = bindUserDescription;
            this.switchAccountDescription = switchAccountDescription;
            this.loadUserConfirm = loadUserConfirm;
            this.switchOtherAccounts = switchOtherAccounts;
            this.switchRecentAccounts = switchRecentAccounts;
        }
    }

    /**
     * Immutable pair of flags; ChannelConfig starts with both false and changes them only by
     * replacing the object.
     */
    public static class QuickLoginConfig {
        public final boolean enabled;
        public final boolean showRole;

        public QuickLoginConfig(boolean enabled, boolean showRole) {
            this.enabled = enabled;
            this.showRole = showRole;
        }
    }

    /** The guest auto-login of the channel page: its countdown and whether it closes the page. */
    public static class ChannelAutoLogin {
        /**
         * A countdown of 5 and auto-close on are kept when the answer omits them; the setters
         * overwrite them without checking range.
         */
        public int guestLoginCountdown = 5;
        public boolean autoCloseWithGuestLogin = true;

        public void setGuestLoginCountdown(int seconds) {
            guestLoginCountdown = seconds;
        }

        public void setAutoCloseWithGuestLogin(boolean close) {
            autoCloseWithGuestLogin = close;
        }
    }

}
