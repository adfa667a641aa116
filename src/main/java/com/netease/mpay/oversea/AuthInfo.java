/*
 * Holds one login channel's credentials, server token, login type and display texts, plus a list
 * of items copied at construction. Callers build it only through the two factories. Both factories
 * pass through to one private constructor, which derives hasCredentials from the key and secret.
 * create leaves subtitle and message null, while createExtended sets them. The channel, token,
 * type, key, secret and prompt flag are final; the label, texts and the credentials flag stay
 * public and writable.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.util.ArrayList;

public class AuthInfo {
    public final LoginPlatform channel;
    public final String serverToken;
    public final ActionType loginType;
    public final String userKey;
    public final String userSecret;
    public final boolean needsPrompt;
    /**
     * Worked out once in the constructor: true only when both userKey and userSecret are
     * non-empty, so a key with an empty secret gives false.
     */
    public boolean hasCredentials;
    public String label;
    /**
     * Each instance owns its own list; the constructor copies the caller's elements into it, so
     * later adds to the caller's list do not show here.
     */
    public ArrayList items = new ArrayList();
    public String subtitle;
    public String message;
    /**
     * Neither factory sets the title, so it stays null until a caller assigns it.
     */
    public String title;

    private AuthInfo(LoginPlatform channel,
                     String label,
                     String userKey,
                     String userSecret,
                     String serverToken,
                     boolean needsPrompt,
                     ActionType loginType,
                     String subtitle,
                     String message,
                     ArrayList items) {
        this.channel = channel;
        this.label = label;
        // A null items argument leaves the list empty rather than null.
        if (items != null) {
            this.items.addAll(items);
        }
        this.userKey = userKey;
        this.userSecret = userSecret;
        this.serverToken = serverToken;
        this.hasCredentials = !TextUtils.isEmpty(userKey) && !TextUtils.isEmpty(userSecret);
        this.needsPrompt = needsPrompt;
        this.loginType = loginType;
        this.message = message;
        this.subtitle = subtitle;
    }

    public static AuthInfo create(LoginPlatform channel,
                                  String label,
                                  String userKey,
                                  String userSecret,
                                  String serverToken,
                                  boolean needsPrompt,
                                  ActionType loginType,
                                  ArrayList items) {
        return new AuthInfo(channel, label, userKey, userSecret, serverToken, needsPrompt, loginType, null, null, items);
    }

    public static AuthInfo createExtended(LoginPlatform channel,
                                          String label,
                                          String userKey,
                                          String userSecret,
                                          String serverToken,
                                          boolean needsPrompt,
                                          ActionType loginType,
                                          String subtitle,
                                          String message,
                                          ArrayList items) {
        return new AuthInfo(channel, label, userKey, userSecret, serverToken, needsPrompt, loginType, subtitle, message, items);
    }
}
