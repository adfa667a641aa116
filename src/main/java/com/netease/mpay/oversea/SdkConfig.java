/*
 * Mutable holder of the SDK's settings and session flags. It covers server hosts, language and
 * text direction, login mode, permission and first-use flags, guest and user names, and screen
 * options the game supplies. saveState and restoreState copy part of these through a Bundle under
 * fixed keys, so a field added to one must be added to the other under the same key. setGuestName
 * also updates ProtocolHelper, and setFirstLogin updates LinkAccountManager. The first-login and
 * first-open getters and setters are synchronized; the rest are not.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.text.TextUtils;

public class SdkConfig {
    private String guestId;
    private boolean rtlForced = false;
    /**
     * isLoginModeSdk tests for 3; the default is 1.
     */
    private int loginMode = 1;
    public boolean enableRequestPermission = false;
    public boolean enableRequestPermissionRetry = true;
    public boolean hasRequestPermission = false;
    public boolean debugEnabled = false;
    public String skinPath = null;
    private boolean isFirstLogin = true;
    private boolean isFirstGuestLogin = true;
    public boolean hasMinor = false;
    /**
     * host is the one in use, and resetHost and setDefaultHost copy defaultHost into it.
     */
    public String defaultHost = "https://sdk-os.mpsdk.easebar.com";
    public String host = "https://sdk-os.mpsdk.easebar.com";
    public GameLanguage language = GameLanguage.EN;
    public boolean saveImage = true;
    private boolean firstOpen = true;
    public String guestName = "";
    public String userName = "";
    public int retryCount = 3;
    /** Set once a login's account is kept in the bind state (LoginManager2). */
    public boolean confirmed = false;
    private String background = "";
    private int orientation = -1;
    private String dmmParams = "";
    private String gameIsoCode = "";
    /** The Stellar passport look of the channel buttons; nothing in the tree turns it on. */
    private boolean stellarEnabled = false;
    /** Set while the storage-permission page of the login start is open. */
    private boolean agreementPending = false;
    private String token = "";

    public boolean isArabic() {
        return this.language == GameLanguage.AR;
    }

    public boolean isFirstGuestLogin() {
        return this.isFirstGuestLogin;
    }

    public synchronized boolean isFirstLogin() {
        return this.isFirstLogin;
    }

    public synchronized boolean isFirstOpen() {
        Logger2.log("isFirstOpen:" + this.firstOpen);
        return this.firstOpen;
    }

    public boolean isLoginModeSdk() {
        return this.loginMode == 3;
    }

    public boolean isRtl() {
        // Right-to-left when the language is Arabic or when rtlForced is set.
        return isArabic() || this.rtlForced;
    }

    public void resetHost() {
        this.host = this.defaultHost;
    }

    /**
     * Missing keys fall back to these defaults, not to the field initialisers. For example,
     * isFirstLogin, isFirstGuestLogin and is_first_open become false, and hasRequestPermission
     * becomes true.
     */
    public void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        this.enableRequestPermission = bundle.getBoolean("enableRequestPermission");
        this.enableRequestPermissionRetry = bundle.getBoolean("enableRequestPermissionRetry", true);
        this.hasRequestPermission = bundle.getBoolean("hasRequestPermission", true);
        this.skinPath = bundle.getString("skinPath", "");
        this.isFirstLogin = bundle.getBoolean("isFirstLogin", false);
        this.isFirstGuestLogin = bundle.getBoolean("isFirstGuestLogin", false);
        this.defaultHost = bundle.getString("default_host", "https://sdk-os.mpsdk.easebar.com");
        this.host = bundle.getString("host", "https://sdk-os.mpsdk.easebar.com");
        // language is stored as its index and turned back through GameLanguage.getInstance, using
        // EN's index when the key is absent.
        this.language = GameLanguage.getInstance(bundle.getInt("language", GameLanguage.EN.index()));
        this.saveImage = bundle.getBoolean("save_image", true);
        this.hasMinor = bundle.getBoolean("has_minor");
        this.firstOpen = bundle.getBoolean("is_first_open", false);
    }

    /**
     * Writes only the fields restoreState reads. Guest id and names, token, login mode, retry
     * count, rtlForced, confirmed and the screen options are not saved.
     */
    public void saveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.putBoolean("enableRequestPermission", this.enableRequestPermission);
        bundle.putBoolean("enableRequestPermissionRetry", this.enableRequestPermissionRetry);
        bundle.putBoolean("hasRequestPermission", this.hasRequestPermission);
        bundle.putString("skinPath", this.skinPath);
        bundle.putBoolean("isFirstLogin", this.isFirstLogin);
        bundle.putBoolean("isFirstGuestLogin", this.isFirstGuestLogin);
        bundle.putString("default_host", this.defaultHost);
        bundle.putString("host", this.host);
        bundle.putInt("language", this.language.index());
        bundle.putBoolean("save_image", this.saveImage);
        bundle.putBoolean("has_minor", this.hasMinor);
        bundle.putBoolean("is_first_open", this.firstOpen);
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setGuestId(String str) {
        this.guestId = str;
    }

    public void setGuestName(String str) {
        this.guestName = str;
        // Stores the name first, then forwards it to ProtocolHelper.setGameRegion2.
        ProtocolHelper.getInstance().setGameRegion2(this.guestName);
    }

    public void setRetryCount(int i) {
        this.retryCount = i;
    }

    public void setUserName(String str) {
        this.userName = str;
    }

    public String getUserName() {
        return this.userName;
    }

    public synchronized void setFirstLogin(boolean z) {
        // Also passes the new value to LinkAccountManager.updateCanRestore while holding this
        // object's lock.
        this.isFirstLogin = z;
        LinkAccountManager.getInstance().updateCanRestore(this.isFirstLogin);
    }

    public String getGuestName() {
        return this.guestName;
    }

    public void setLoginMode(int i) {
        this.loginMode = i;
    }

    public boolean isRtlForced() {
        return this.rtlForced;
    }

    public void setRtlForced(boolean z) {
        this.rtlForced = z;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String str) {
        this.token = str;
    }

    public synchronized void setFirstOpen(boolean z) {
        Logger2.log("setFirstOpen:" + z);
        this.firstOpen = z;
    }

    public void setFirstGuest(boolean z) {
        this.isFirstGuestLogin = z;
    }

    public void setDefaultHost(String str) {
        // Null or empty hosts are ignored; a non-empty one also replaces the host in use.
        if (!TextUtils.isEmpty(str)) {
            this.defaultHost = str;
            this.host = this.defaultHost;
        }
    }

    /** The login screens' background, an image name the game gives; empty for the default. */
    public void setBackground(String background) {
        this.background = background;
    }

    public String getBackgroundName() {
        return this.background;
    }

    /** The screen orientation the game asks the account screens to keep. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /** The DMM Games launch parameters the game hands in. */
    public void setDmmParams(String params) {
        this.dmmParams = params;
    }

    /** The game's region code that requests carry as game_iso_code. */
    public void setGameRegionIsoCode(String isoCode) {
        this.gameIsoCode = isoCode;
    }

    public String getGameIsoCode() {
        return this.gameIsoCode;
    }

    public void setAgreementPending(boolean pending) {
        this.agreementPending = pending;
    }

    public boolean isStellarEnabled() {
        return this.stellarEnabled;
    }

    public String getGuestId() {
        return this.guestId;
    }
}
