/*
 * Describes one login platform entrance item, with its platform, its result callback and a URL
 * kept as the server URL. It also holds app credentials and an extra string that setCredentials
 * and setExtra add after construction. The constructor fixes the remaining EntranceItem fields to
 * constant values. getServerUrl returns the iconUrl given to the constructor, and the app id,
 * secret and extra stay null until their setters run.
 */
package com.netease.mpay.oversea;

public abstract class PlatformEntry extends EntranceItem {
    private ResultCallback2 config;
    private LoginPlatform channel;
    private String appId;
    private String appSecret;
    private String serverUrl;
    private String extra;

    public PlatformEntry(String id, String title, String iconUrl, int type, String colorResource,
                         LoginPlatform channel, ResultCallback2 callback) {
        super(id, title, type, colorResource, 1, 2, "", "", "", "", "", true);
        this.serverUrl = iconUrl;
        this.channel = channel;
        this.config = callback;
    }

    public void setCredentials(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public ResultCallback2 getConfig() {
        return config;
    }

    public String getAppId() {
        return appId;
    }

    public LoginPlatform getChannel() {
        return channel;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getExtra() {
        return extra;
    }
}
