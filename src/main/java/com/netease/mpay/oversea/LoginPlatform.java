/*
 * Lists the login platforms, each with a numeric code, a flag bit, a login API path, a type name
 * and a key; fromCode and fromKey map server values back to constants. The constants carry mutable
 * state (code, order, key, tag and a codes list that only UNKNOWN fills), and these lookups write
 * to it, so one lookup changes the shared singleton for every later caller. fromKey with a
 * passport variant key rewrites NT_PASSPORT's code, order and key. fromCode then reads
 * NT_PASSPORT.code to decide whether 28 or 29 resolves to NT_PASSPORT or to the dedicated
 * constant. toCodes turns a list back into ints.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;

public enum LoginPlatform {
    UNKNOWN(0, 0, "", "unknown", ""),
    INHERIT(100, 0, "", "inherit", "migrate_code"),
    QR_CODE(40, 0, "", "qrcode", "qrcode"),
    GUEST(1, 0, "/api/users/login/guest", "guest", "guest"),
    GAME_CENTER(2, 0, "", "game_center", "gamecenter"),
    WECHAT(14, 1 << 10, "/api/users/login/v2/wechat", "wechat", "wechat"),
    HUAWEI(18, 1 << 12, "/api/users/login/v2/huawei", "huawei", "huawei"),
    NINTENDO(13, 1 << 9, "/api/users/login/v2/login_code/get_info", "nintendo", "nintendo"),
    PSN(11, 1 << 8, "/api/users/login/v2/login_code/get_info", "psn", "psn"),
    DMM(6, 1 << 3, "/api/users/login/v2/dmm", "dmm", "dmm"),
    AMAZON(8, 1 << 5, "/api/users/login/v2/amazon", "amazon", "amazon"),
    STEAM(7, 1 << 4, "", "steam", "steam"),
    LINE(9, 1 << 6, "/api/users/login/v2/line", "line", "line"),
    TWITTER(5, 1 << 2, "/api/users/login/v2/twitter", "twitter", "twitter"),
    FACEBOOK(4, 1 << 1, "/api/users/login/v2/facebook", "facebook", "facebook"),
    VK(17, 1 << 11, "/api/users/login/v2/vk", "vk", "vk"),
    KAKAO(19, 1 << 13, "/api/users/login/v2/kakao", "kakao", "kakao"),
    NAVER(20, 1 << 14, "/api/users/login/v2/naver", "naver", "naver"),
    GOOGLE(3, 1, "/api/users/login/v2/google", "google", "google"),
    TIKTOK(23, 1 << 16, "/api/users/login/v2/tiktok", "tiktok", "tiktok"),
    NT_EMAIL(22, 1 << 17, "/api/users/login/v2/email/login", "email", "nt_email"),
    SIGN_IN_WITH_APPLE(16, 1 << 18, "/api/users/login/v2/login_code/get_info", "apple", "apple"),
    DISCORD(24, 1 << 19, "/api/users/login/v2/login_code/get_info", "discord", "discord"),
    EPIC(26, 0, "/api/users/login/v2/login_code/get_info", "epic", "epic"),
    XBOX(27, 0, "/api/users/login/v2/login_code/get_info", "xbox", "xbox"),
    PN(30, 0, "/api/users/login/v2/pn/migrate_account", "pn", "pn"),
    NT_PASSPORT(25, 1 << 20, "/api/users/login/v2/nt_passport/auth", "passport", "nt_passport"),
    LONGYI_PASSPORT(29, 1 << 20, "/api/users/login/v2/nt_passport/auth", "passport", "ly_passport"),
    ENYI_PASSPORT(28, 1 << 20, "/api/users/login/v2/nt_passport/auth", "passport", "enyi_passport"),
    NT_PASSPORT_WEB(995, 0, "/api/users/login/v2/nt_passport/page/redirect", "passport", ""),
    NT_PASSPORT_UPDATE(996, 0, "/api/users/login/v2/nt_passport/bind_email/redirect", "passport", ""),
    NT_PASSPORT_PROXY_BIND(1000, 0, "/api/users/login/v2/nt_passport/page/redirect", "passport", ""),
    MORE(999, 0, "", "more", ""),
    TOKEN(998, 0, "/api/users/login/v2/sdk_token", "token", ""),
    QUICK_LOGIN(997, 0, "", "", ""),
    LINK_RESTORE_ACCOUNT_PGS(3, 0, "/api/users/login/v2/user_link_account/restore", "google", "");

    /**
     * getPath returns this instead of path when the user store says this platform uses web login.
     */
    public String defaultPath = "/api/users/login/v2/login_code/get_info";

    public final String path;
    String typeName;

    /**
     * Set through the chainable setTag; defaults to 0.
     */
    private int tag = 0;

    /**
     * Starts as the constructor value, with order copied from it. fromKey and setCode can
     * overwrite both on the shared constant.
     */
    int code;
    int order;
    /**
     * At most one bit per platform, and 0 means matchesFlags never matches. NT_PASSPORT and both
     * passport variants share 1 << 20.
     */
    int flagMask = 0;
    String key;

    /**
     * A raw list of Integer. Only UNKNOWN appends to it, in setCode, so it gathers the
     * unrecognised codes that fromCode has seen.
     */
    ArrayList codes = null;

    LoginPlatform(int code, int flagMask, String path, String name, String key) {
        this.code = code;
        this.order = code;
        this.flagMask = flagMask;
        this.path = path;
        this.typeName = name;
        this.key = key;
        codes = new ArrayList();
    }

    public void clearCodes() {
        codes.clear();
    }

    public int getOrder() {
        return order;
    }

    /**
     * Every constant takes the new code. For UNKNOWN the code is also appended to codes unless
     * already present. For example, fromCode(50) twice leaves UNKNOWN.code at 50 and codes as
     * [50].
     */
    public void setCode(int code) {
        this.code = code;
        if (this == UNKNOWN) {
            for (int i = 0; i < codes.size(); i++) {
                if ((Integer) (codes.get(i)) == code) {
                    return;

                }

            }
            codes.add(code);
        }

    }

    /**
     * The choice depends on the user store at call time, so repeated calls can return different
     * paths.
     */
    public String getPath() {
        return SdkContext.getUserStore().useWebLogin(this) ? defaultPath : path;
    }

    public String getTypeName() {
        return typeName;
    }

    public ArrayList getCodes() {
        return codes;
    }

    public boolean isNtEmail() {
        return this == NT_EMAIL;
    }

    public boolean isEnyiPassport() {
        // Reads NT_PASSPORT's key, not this constant's, so every constant gives the same answer:
        // true only after fromKey("enyi_passport") has rewritten NT_PASSPORT.key.
        return "enyi_passport".equals(NT_PASSPORT.key);
    }

    public boolean isLongyiPassport() {
        return "ly_passport".equals(NT_PASSPORT.key);
    }

    /**
     * True for the six constants whose type name is "passport", including NT_PASSPORT_WEB,
     * NT_PASSPORT_UPDATE and NT_PASSPORT_PROXY_BIND.
     */
    public boolean isPassportGroup() {
        return this == NT_PASSPORT || typeName.equals(NT_PASSPORT.typeName);
    }


    public boolean supportsLogin() {
        return this != QUICK_LOGIN && this != MORE && this != INHERIT && this != QR_CODE && this != TOKEN && this != UNKNOWN;
    }

    public boolean isSpecial() {
        return this == TOKEN || this == QUICK_LOGIN || this == MORE || this == INHERIT || this == QR_CODE;
    }


    public int getCode() {
        return code;
    }

    /**
     * For 29 and 28, NT_PASSPORT is returned only if fromKey has switched its code to that value;
     * otherwise the dedicated variant is returned. These early returns skip the logging and
     * setCode. Any other code is searched in declaration order against current codes, so 3 gives
     * GOOGLE, not LINK_RESTORE_ACCOUNT_PGS.
     */
    public static LoginPlatform fromCode(int code) {
        LoginPlatform match = UNKNOWN;
        if (29 == code) {
            match = NT_PASSPORT;
            if (code == match.code) {
                return match;
            } else {
                match = LONGYI_PASSPORT;
                return match;
            }
        }

        if (28 == code) {
            match = NT_PASSPORT;
            if (code == match.code) {
                return match;
            } else {
                match = ENYI_PASSPORT;
                return match;
            }
        }
        LoginPlatform[] values = LoginPlatform.values();
        for (LoginPlatform platform : values) {
            if (platform.getCode() == code) {
                match = platform;
                break;
            }
        }

        Logger2.log("convert:" + match.name());
        // On a matched constant this rewrites the same value. On UNKNOWN, which means no constant
        // matched, it stores the raw code and records it in codes.
        match.setCode(code);
        return match;
    }


    public static boolean isSpecialLoginType(LoginPlatform type) {
        return type == STEAM || type == NT_PASSPORT_WEB || type == INHERIT;
    }

    /**
     * Every bit of flagMask must be set in mask. FACEBOOK's mask is 2, so a mask of 6 (binary 110)
     * gives 6 & 2 = 2, which is true, and a mask of 4 gives false.
     */
    public boolean matchesFlags(int mask) {
        return flagMask != 0 && (mask & flagMask) == flagMask;
    }


    /**
     * Null gives false. Beyond the special constants, it also excludes GUEST, STEAM and
     * NT_PASSPORT_WEB through isSpecialLoginType.
     */
    public static boolean isSelectable(LoginPlatform loginPlatform) {
        return loginPlatform != null
                && loginPlatform != GUEST
                && loginPlatform != QUICK_LOGIN
                && loginPlatform != MORE
                && loginPlatform != INHERIT
                && loginPlatform != QR_CODE
                && loginPlatform != TOKEN
                && loginPlatform != UNKNOWN
                && !isSpecialLoginType(loginPlatform);
    }

    public LoginPlatform setTag(int tag) {
        this.tag = tag;
        return this;
    }

    public int getTag() {
        return tag;
    }

    /**
     * Constants are tried in declaration order with UNKNOWN first, so "" returns UNKNOWN. A null
     * key never equals a key and ends as UNKNOWN. A passport variant key fails UNKNOWN's "" on the
     * first pass and enters its branch at once, so LONGYI_PASSPORT and ENYI_PASSPORT are never
     * returned from here.
     */
    public static LoginPlatform fromKey(String key) {
        LoginPlatform wait = UNKNOWN;
        for (LoginPlatform loginPlatform : values()) {
            if (loginPlatform.key.equals(key)) {
                return loginPlatform;
            } else if ("ly_passport".equals(key)) {
                // passport variants are served by NT_PASSPORT with its code and key switched
                wait = NT_PASSPORT;
                // setCode only changes code on NT_PASSPORT, so order is assigned separately to
                // keep getOrder in step.
                wait.setCode(29);
                wait.order = 29;
                wait.key = key;
                break;
            } else if ("enyi_passport".equals(key)) {
                wait = NT_PASSPORT;
                wait.setCode(28);
                wait.order = 28;
                wait.key = key;
                break;
            }
        }
        return wait;
    }


    /**
     * A null or empty list gives an empty array. UNKNOWN expands to every code it recorded, and
     * the others add their current code. For example, [GOOGLE, UNKNOWN with codes [50, 51]] gives
     * {3, 50, 51}.
     */
    public static int[] toCodes(ArrayList platforms) {
        if (platforms != null && !platforms.isEmpty()) {
            ArrayList platformCodes = new ArrayList();
            for (LoginPlatform platform : (ArrayList<LoginPlatform>) platforms) {
                if (platform == UNKNOWN) {
                    platformCodes.addAll(platform.getCodes());
                } else {
                    platformCodes.add(platform.getCode());
                }
            }

            int codes[] = new int[platformCodes.size()];
            for (int i = 0; i < platformCodes.size(); i++) {
                codes[i] = (Integer) platformCodes.get(i);
            }
            return codes;
        } else {
            return new int[0];
        }
    }

    /**
     * Same test as isPassportGroup in static form; the argument must not be null, since typeName
     * is read from it.
     */
    public static boolean isPassportType(LoginPlatform loginPlatform) {
        return NT_PASSPORT == loginPlatform || loginPlatform.typeName.equals(NT_PASSPORT.typeName);
    }
}
