/*
 * Models one menu entrance parsed from JSON, including nested child entrances. parse walks the
 * "entrance" tree depth-first and appends each item to a shared flat result list after its
 * children, while the parent keeps only the keys of children that pass shouldShow. Icon URLs are
 * handed to the user store's cacheResource as they are read. Each item's hash is the page class
 * name that PageClassResolver gives for its key.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntranceItem {
    public JSONObject extraData;
    public final int status;
    public final int openMethod;
    public final String key;
    public final String text;
    public final String iconPressed;
    public final String iconDisabled;
    public final String unablePrompt;  // 不可用提示
    public final String url;
    public String parentKey;
    /**
     * Holds child keys rather than child objects; the children themselves are found in the flat
     * result list.
     */
    public ArrayList<String> children;
    public String entranceGroup;
    public final int type;
    public final String icon;
    public final String hash;
    public final boolean forceShow; // 强制显示的标记

    public EntranceItem(String key, String parentKey, int type, String text, int status, int openMethod, String unablePrompt, String icon, String iconPressed, String iconDisabled, String url, boolean forceShow) {
        this.key = key;
        this.icon = icon;
        this.iconPressed = iconPressed;
        this.url = url;
        this.type = type;
        this.parentKey = parentKey;
        this.status = status;
        this.text = text;
        this.iconDisabled = iconDisabled;
        this.forceShow = forceShow;
        this.openMethod = openMethod;
        this.unablePrompt = unablePrompt;
        children = new ArrayList<>();
        // Runs last, after key has been assigned, because computeHash reads it.
        hash = computeHash();
    }

    /**
     * Returns null for a null object or an empty key, and then nothing is added to result for that
     * entry and its subtree is not parsed. The icons are passed to cacheResource before the key
     * check, so even a keyless entry triggers caching.
     */
    public static EntranceItem parse(String parentKey, JSONObject json, ArrayList<EntranceItem> result) {
        if (json == null) {
            return null;
        }

        String icon = json.optString("icon");
        SdkContext.getUserStore().cacheResource(icon);
        String iconPressed = json.optString("icon_pressed");
        SdkContext.getUserStore().cacheResource(iconPressed);
        String iconDisabled = json.optString("icon_disabled");
        SdkContext.getUserStore().cacheResource(iconDisabled);
        String url = json.optString("url");
        int status = json.optInt("status");
        int type = json.optInt("type");
        // open_method defaults to 2 and force_show to true when absent, while status and type
        // default to 0.
        int openMethod = json.optInt("open_method", 2);
        String key = json.optString("key");
        String text = json.optString("text");
        String unablePrompt = json.optString("unable_prompt");
        boolean forceShow = json.optBoolean("force_show",true);
        JSONObject extraData = json.optJSONObject("extra_data");
        
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        
        EntranceItem item = new EntranceItem(key, parentKey, type, text, status, openMethod, unablePrompt, icon, iconPressed, iconDisabled, url, forceShow);
        item.extraData = extraData;

        // If a child is malformed, getJSONObject throws and the loop stops. Children parsed before
        // it stay, and the parent is still added to result.
        try {
            JSONArray entrance = json.optJSONArray("entrance");
            if (null != entrance) {
                for (int i = 0, count = entrance.length(); i < count; ++i) {
                    // Worked example: home with children [a, cmp_settings] while isCmpSupported is
                    // false puts a, then cmp_settings, then home into result. home.children
                    // becomes [a], because the recursive call adds the child to result whether or
                    // not it is shown.
                    EntranceItem subItem = parse(key, entrance.getJSONObject(i), result);
                    if (subItem != null) {
                        if (shouldShow(subItem)) {
                            subItem.entranceGroup = item.entranceGroup;
                            item.children.add(subItem.key);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(key)) {
            return null;
        }
        
        result.add(item);
        return item;
    }

    /**
     * 是否应该加到 children 里
     * 对于 cmp_settings，只在 LoginAvailability.isCmpSupported() 为真时才加入
     */
    private static boolean shouldShow(EntranceItem item) {
        if ("cmp_settings".equals(item.key)) {
            return LoginAvailability.isCmpSupported();
        }
        return true;
    }

    public static EntranceItem createLoading() {
        // Placeholder entrance with type -1, status 1, open method 2 and empty strings;
        // createNavigation differs only in its key.
        return new EntranceItem("loading", "", -1, "", 1, 2, "", "", "", "", "", true);
    }

    public static EntranceItem createNavigation() {
        return new EntranceItem("navigation", "", -1, "", 1, 2, "", "", "", "", "", true);
    }

    /**
     * Called from the constructor, so an override in a subclass runs before that subclass's own
     * fields are initialised.
     */
    protected String computeHash() {
        return PageClassResolver.getPageClassName(key);
    }

    public boolean isType5() {
        return openMethod == 5;
    }

    public boolean isType4() {
        return openMethod == 4;
    }
    
    public boolean isHome() {
        return "home".equals(key);
    }

    public boolean isType3() {
        return openMethod == 3;
    }
    
    /**
     * True only for logout or quick_login entries whose parent is home.
     */
    public boolean isHomeAuthEntry() {
        return "home".equals(parentKey) && ("logout".equals(key) || "quick_login".equals(key));
    }

    /**
     * A null or empty key gives false.
     */
    public static boolean isEmailEntry(String key) {
        return !TextUtils.isEmpty(key) && key.startsWith("hydra_email_");
    }

    public String getParentKey() {
        return parentKey;
    }
}
