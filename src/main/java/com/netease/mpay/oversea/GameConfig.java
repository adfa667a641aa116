/*
 * Holds a game's identity (game id and app channel), its API host, language, debug flag, and UI
 * options such as hiding the guest entry or close buttons. gameId and appChannel are fixed at
 * construction; the rest can change, and SdkContext copies or compares them when a config is
 * applied. setForbidChannels turns the guest code into the hiddenGuest flag, ignores INHERIT, MORE
 * and UNKNOWN, and adds every other code to forbidChannels.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import com.netease.mpay.oversea.trackers.TrackerConsts;

import java.util.HashSet;
import java.util.Set;

public class GameConfig {
    public final String gameId;
    public String jfGameId;
    public final String appChannel;
    public String host;
    private String channelExtInfo;
    public boolean debug;

    public GameLanguage language;

    /**
     * Filled by setForbidChannels; SdkContext.isChannelAllowed checks membership, and comparing
     * two configs treats the set as unordered.
     */
    public Set<Integer> forbidChannels;
    public boolean hiddenGuest = false;

    public boolean hiddenCloseBtn = false;
    public boolean hiddenRegisterBirthdayCloseBtn = false;


    public GameConfig(String gameId, String appChannel, String host, GameLanguage language, boolean debug) {
        this.appChannel = appChannel;
        this.host = host;
        this.gameId = gameId;
        this.language = language;
        this.debug = debug;
        this.forbidChannels = new HashSet<Integer>();
    }

    public static GameConfig genDefaultConfig(String gameId, String appChannel, GameLanguage lang, boolean debug) {
        // Always uses the default host; setPublishArea is what switches to a regional one.
        return new GameConfig(gameId, appChannel, "https://sdk.example", lang, debug);
    }

    public static String getDefaultDomain(int publishArea) {
        Logger2.log("publish area:"+publishArea);
        switch (publishArea) {
            // Area 3 is the only case with its own host; every other value falls through to the
            // default.
            case 3:
                return "https://sdk-me.example";
        }
        return "https://sdk.example";
    }

    public GameConfig setPublishArea(int publishArea) {
        // Also changes the shared login mode, so the call affects the SdkContext settings and not
        // only this config.
        SdkContext.getSettings().setLoginMode(publishArea);
        this.host = publishArea == 3 ? "https://sdk-me.example" : "https://sdk.example";
        return this;
    }

    public static void updateMpayHosts(String controlFile) {
        if (TextUtils.isEmpty(controlFile)) return;
        // Only the tracker URL is replaced, and only when the value is non-empty.
        TrackerConsts.TRACKER_URL = controlFile;
    }

    public boolean isHiddenCloseBtn() {
        return hiddenCloseBtn;
    }

    public void setHiddenCloseBtn(boolean hiddenCloseBtn) {
        this.hiddenCloseBtn = hiddenCloseBtn;
    }

    public boolean isHiddenRegisterBirthdayCloseBtn() {
        return hiddenRegisterBirthdayCloseBtn;
    }

    public void setHiddenRegisterBirthdayCloseBtn(boolean hiddenRegisterBirthdayCloseBtn) {
        this.hiddenRegisterBirthdayCloseBtn = hiddenRegisterBirthdayCloseBtn;
    }

    public void setForbidChannels(Integer... chs) {
        if (chs == null) return;
        // hiddenGuest is recomputed on every call, but forbidden codes build up across calls: a
        // code added in one call stays forbidden after a later call leaves it out.
        hiddenGuest = false;
        for (Integer channel: chs) {
            if(channel.intValue() == LoginPlatform.GUEST.getCode())
                hiddenGuest = true;
            else if (channel.intValue() == LoginPlatform.INHERIT.getCode() || channel.intValue() == LoginPlatform.MORE.getCode() || channel.intValue() == LoginPlatform.UNKNOWN.getCode())
                continue;
            else {
                forbidChannels.add(channel);
            }
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;

    }

    public void setJfGameId(String jfGameId) {
        this.jfGameId = jfGameId;
    }

    public void setLanguage(GameLanguage language) {
        // A null language keeps the current one.
        if (language == null) return;
        this.language = language;
    }

    public String getChannelExtInfo() {
        return channelExtInfo;
    }

    public void setChannelExtInfo(String channelExtInfo) {
        this.channelExtInfo = channelExtInfo;
    }
}
