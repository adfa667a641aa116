/*
 * Holds the content and target of one share request as plain fields, with setters the game fills
 * in and getters the share plug-ins read. obj2JsonStr turns the fields into a JSON string, giving
 * the bitmaps only as flags. jsonStr2Obj rebuilds an object from such a string, so a request can
 * be logged or passed on as text; toString uses obj2JsonStr.
 */
package com.netease.ntunisdk.base;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One share request: what to share (type, text, media) and where (shareChannel, a channel code
 * that the plug-ins match, e.g. 103/104 system share, 305 TikTok).
 */
public class ShareInfo {
    public static final String TYPE_IMAGE = "TYPE_IMAGE";
    public static final String TYPE_VIDEO = "TYPE_VIDEO";
    public static final String TYPE_LINK = "TYPE_LINK";
    public static final String TYPE_TEXT_ONLY = "TYPE_TEXT_ONLY";

    /** Unset until the caller names it; share compat then takes it from the content. */
    private String type = "";
    /**
     * 0 until set; jsonStr2Obj also leaves 0 when the JSON has no shareChannel key.
     */
    private int shareChannel;
    /**
     * Every string starts as "" so a fresh object serializes all its keys. A setter given null
     * makes obj2JsonStr leave that key out, since org.json drops a key put with null, and
     * jsonStr2Obj then reads it back as "".
     */
    private String title = "";
    private String text = "";
    private String desc = "";
    private String link = "";
    private String image = "";
    private String videoUrl = "";
    private String tag = "";
    /**
     * templateId and the fields after it, up to showShareDialog, are read in this class only by
     * obj2JsonStr.
     */
    private String templateId = "";
    /** Template messages: message key to text. */
    private Map<String, String> textMsg = new HashMap<>();
    private Map<String, String> linkTextMsg = new HashMap<>();
    private Map<String, String> altTextMsg = new HashMap<>();
    private String userName = "";
    private List<String> toUserList = new ArrayList<>();
    private String path = "";
    private String miniProgramType = "";
    private boolean showShareDialog;
    /**
     * Bitmaps live only in memory: they never enter the JSON, so an object rebuilt by jsonStr2Obj
     * has both bitmaps null.
     */
    private Bitmap shareBitmap;
    private Bitmap shareThumb;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getShareChannel() {
        return shareChannel;
    }

    public void setShareChannel(int shareChannel) {
        this.shareChannel = shareChannel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Keeps the caller's map itself, not a copy, so later changes to that map show up in this
     * info.
     */
    public void setTextMsg(Map<String, String> textMsg) {
        this.textMsg = textMsg;
    }

    public void setLinkTextMsg(Map<String, String> linkTextMsg) {
        this.linkTextMsg = linkTextMsg;
    }

    public void setAltTextMsg(Map<String, String> altTextMsg) {
        this.altTextMsg = altTextMsg;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Stores the caller's list itself; jsonStr2Obj instead fills the list made by the field
     * initializer.
     */
    public void setToUserList(List<String> toUserList) {
        this.toUserList = toUserList;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMiniProgramType(String miniProgramType) {
        this.miniProgramType = miniProgramType;
    }

    public void setShowShareDialog(boolean showShareDialog) {
        this.showShareDialog = showShareDialog;
    }

    public Bitmap getShareBitmap() {
        return shareBitmap;
    }

    public void setShareBitmap(Bitmap shareBitmap) {
        this.shareBitmap = shareBitmap;
    }

    public Bitmap getShareThumb() {
        return shareThumb;
    }

    public void setShareThumb(Bitmap shareThumb) {
        this.shareThumb = shareThumb;
    }

    /**
     * The text fields as JSON, for logs; the bitmaps are given only as present or absent.
     */
    public static String obj2JsonStr(ShareInfo info) {
        JSONObject json = new JSONObject();
        // A null info gives "{}".
        if (info == null) {
            return json.toString();
        }
        try {
            json.put("type", info.type);
            json.put("shareChannel", info.shareChannel);
            json.put("title", info.title);
            json.put("text", info.text);
            json.put("desc", info.desc);
            json.put("link", info.link);
            json.put("image", info.image);
            json.put("videoUrl", info.videoUrl);
            json.put("tag", info.tag);
            json.put("templateId", info.templateId);
            // new JSONObject(map) copies the entries at this moment, so the JSON does not follow
            // later changes to the map.
            json.put("textMsg", new JSONObject(info.textMsg));
            json.put("linkTextMsg", new JSONObject(info.linkTextMsg));
            json.put("altTextMsg", new JSONObject(info.altTextMsg));
            json.put("userName", info.userName);
            json.put("toUserList", new JSONArray(info.toUserList));
            json.put("path", info.path);
            json.put("miniProgramType", info.miniProgramType);
            json.put("showShareDialog", info.showShareDialog);
            json.put("hasShareBitmap", info.shareBitmap != null);
            json.put("hasShareThumb", info.shareThumb != null);
        } catch (JSONException e) {
            UniSdkUtils.w("UniSDK ShareInfo", "obj2JsonStr: " + e.getMessage());
        }
        return json.toString();
    }

    /** The reverse of obj2JsonStr (without the bitmaps). */
    public static ShareInfo jsonStr2Obj(String jsonStr) throws JSONException {
        // Throws JSONException when the text is not a JSON object. Every key inside is read with
        // an opt getter, so absent or mistyped keys fall back to "", 0, false or empty collections
        // instead of throwing.
        JSONObject json = new JSONObject(jsonStr);
        ShareInfo info = new ShareInfo();
        info.type = json.optString("type");
        // optInt also accepts a numeric string: {"shareChannel":"103"} gives 103, while
        // {"shareChannel":"abc"} gives 0.
        info.shareChannel = json.optInt("shareChannel");
        info.title = json.optString("title");
        info.text = json.optString("text");
        info.desc = json.optString("desc");
        info.link = json.optString("link");
        info.image = json.optString("image");
        info.videoUrl = json.optString("videoUrl");
        info.tag = json.optString("tag");
        info.templateId = json.optString("templateId");
        info.textMsg = toMap(json.optJSONObject("textMsg"));
        info.linkTextMsg = toMap(json.optJSONObject("linkTextMsg"));
        info.altTextMsg = toMap(json.optJSONObject("altTextMsg"));
        info.userName = json.optString("userName");
        JSONArray users = json.optJSONArray("toUserList");
        // Appends to the empty list the new info was built with; a missing or non-array toUserList
        // leaves it empty, and each element is taken with optString.
        for (int i = 0; users != null && i < users.length(); i++) {
            info.toUserList.add(users.optString(i));
        }
        info.path = json.optString("path");
        info.miniProgramType = json.optString("miniProgramType");
        info.showShareDialog = json.optBoolean("showShareDialog");
        return info;
    }

    /**
     * A null object, as from a missing or non-object key, gives an empty map. Values go through
     * optString, so {"a":5} becomes a="5".
     */
    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> it = json == null ? null : json.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    @Override
    public String toString() {
        return obj2JsonStr(this);
    }
}
