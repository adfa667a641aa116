/*
 * Holds the profile and login state of one account. The constructor sets most fields, but subtitle
 * and channelTag are left for later. setState keeps the last two login platforms so a handler can
 * see which state the current one replaced.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;

public class LoginInfo2 extends BaseSerializable {
    public LoginInfo2(String id, String name, String icon, String url, String email, String bindIds, String region,
              int loginType, ArrayList<LoginPlatform> loginTypes, boolean quickLoginEnabled, int minorStatus,
               String style, int level, int priority, int rank, String mode) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.url = url;
        this.email = email;
        this.loginTypes = loginTypes;
        this.region = region;
        this.loginType  = loginType;
        this.bindIds = bindIds;
        this.quickLoginEnabled = quickLoginEnabled;
        this.minorStatus = minorStatus;
        this.style = style;
        this.level = level;
        this.priority = priority;
        this.rank = rank;
        this.mode = mode;
    }

    public String id;
    public String name;
    public String icon;
    public String subtitle;
    public String url;
    public String email;
    public String mode;
    public String style;
    public int level;
    public int priority;
    public int rank;
    public String region;
    public int loginType;
    public int minorStatus;

    public String bindIds;

    public ArrayList<LoginPlatform> loginTypes;

    public boolean quickLoginEnabled;
    public String channelTag;
    /**
     * Both states start as UNKNOWN until setState is called.
     */
    public LoginPlatform state = LoginPlatform.UNKNOWN;
    public LoginPlatform previousState = LoginPlatform.UNKNOWN;

    /**
     * A null mode returns false instead of throwing.
     */
    public boolean isSwitchMode() {
        return "switch".equals(mode);
    }

    /**
     * Any minorStatus other than 102 counts as restricted, so a value of 0 also returns true.
     */
    public boolean hasRestriction() {
        boolean hasRestriction = minorStatus != 102;
        return hasRestriction;
    }

    /**
     * Moves the current state into previousState before storing the new one, and returns this so
     * calls can be chained.
     */
    public LoginInfo2 setState(LoginPlatform state) {
        this.previousState = this.state;
        this.state = state;
        return this;
    }

    public LoginInfo2 setChannelTag(String tag) {
        this.channelTag = tag;
        return this;
    }
}
