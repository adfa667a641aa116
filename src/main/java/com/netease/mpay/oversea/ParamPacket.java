/*
 * Packs login fields plus free-form extras into one string map encoded by MapCodec, and rebuilds
 * them from bytes. Each fixed field sits under its own numeric string key. fromBytes removes those
 * keys, so whatever remains becomes the extras again.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.util.HashMap;

public class ParamPacket {
    public String userId;
    public String accountName;
    public LoginPlatform platform;
    public String token;
    public boolean verified;
    public int code;
    public int level;
    public HashMap extras;

    public ParamPacket(String userId, String accountName, String token, int code, int level, LoginPlatform platform, boolean verified) {
        this.userId = userId;
        this.accountName = accountName;
        this.platform = platform;
        this.token = token;
        this.verified = verified;
        this.code = code;
        this.level = level;
        extras = new HashMap();
    }

    /**
     * Extras go in first, so a fixed field always overwrites an extra with the same key. platform
     * must be non-null, and numbers are written as decimal strings.
     */
    public byte[] toBytes() {
        HashMap data = new HashMap();
        if (extras != null) {
            data.putAll(extras);
        }
        data.put("4", userId);
        data.put("1", accountName);
        data.put("3", token);
        data.put("2", String.valueOf(platform.getCode()));
        data.put("5", verified ? "1" : "0");
        data.put("7",""+level);
        data.put("6",""+code);

        return MapCodec.encode(data);
    }

    public static ParamPacket fromBytes(byte[] data) {
        @SuppressWarnings("unchecked")
        HashMap ext;
        try {
            HashMap map = (HashMap) MapCodec.decode(data);
            // A decoded value that is not a HashMap, or a ClassCastException from castMap, makes
            // the method return null.
            ext = MapCodec.castMap(map, String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }

        if (ext == null || ext.isEmpty()) {
            return null;
        }
        String p5 = (String) ext.remove("5");
        // Any non-empty value other than "0" counts as verified, for example "1" or "yes".
        boolean verified = !TextUtils.isEmpty(p5) && !p5.equals("0");
        String p2 = (String) ext.remove("2");
        String p6 = (String) ext.remove("6");
        String p7 = (String) ext.remove("7");

        LoginPlatform platform = LoginPlatform.UNKNOWN;
        if (!TextUtils.isEmpty(p2)) {
            try {
                // An unparsable platform code such as "abc" leaves the platform as UNKNOWN.
                platform = LoginPlatform.fromCode(Integer.parseInt(p2));
            } catch (Exception e) {
            }
        }

        // missing or malformed values fall back to defaults
        int code = 102;
        if (!TextUtils.isEmpty(p6)) {
            try {
                code = Integer.parseInt(p6);
            } catch (Exception e) {
            }
        }

        // As with code, a value like "x" leaves the default of 2.
        int level = 2;
        if (!TextUtils.isEmpty(p7)) {
            try {
                level = Integer.parseInt(p7);
            } catch (Exception e) {
            }
        }

        String uid = (String) ext.remove("4");
        String account = (String) ext.remove("1");
        String token = (String) ext.remove("3");
        ParamPacket packet = new ParamPacket(uid, account, token, code, level, platform, verified);
        // Only the keys not recognized above remain in ext, so they become the extras.
        packet.extras = ext;
        return packet;
    }
}
