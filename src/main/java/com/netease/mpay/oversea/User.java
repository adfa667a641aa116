/*
 * Plain holder for the account data returned after a successful login, with an integer code for
 * each login type. The constructor fills every field. boundTypes keeps a reference to the caller's
 * own array, so later changes to that array show through.
 */
package com.netease.mpay.oversea;

/**
 * 用户登录成功后获取到的信息。
 */
public class User {
    public String uid;
    public String token;
    public String nickName;
    public String deviceId;
    public int[] boundTypes;
    public int loginType;
    public String securityEmail;
    public int minorStatus;

    /**
     * Filled from the constructor's bindIds argument.
     */
    public String boundIds;


    /**
     * The codes are not contiguous: 10, 12, 15 and 31 to 39 have no constant, and the QR code type
     * is 40.
     */
    public static final int LOGIN_TYPE_UNKNOWN = 0;
    public static final int LOGIN_TYPE_GUEST = 1;
    public static final int LOGIN_TYPE_GAMECENTER = 2;
    public static final int LOGIN_TYPE_GOOGLE = 3;
    public static final int LOGIN_TYPE_FACEBOOK = 4;
    public static final int LOGIN_TYPE_TWITTER = 5;
    public static final int LOGIN_TYPE_DMM = 6;
    public static final int LOGIN_TYPE_STEAM = 7;
    public static final int LOGIN_TYPE_AMAZON = 8;
    public static final int LOGIN_TYPE_LINE = 9;
    public static final int LOGIN_TYPE_PSN = 11;
    public static final int LOGIN_TYPE_NINTENDO = 13;
    public static final int LOGIN_TYPE_WECHAT = 14;
    public static final int LOGIN_TYPE_SIWA = 16;
    public static final int LOGIN_TYPE_VK = 17;
    public static final int LOGIN_TYPE_HUAWEI = 18;
    public static final int LOGIN_TYPE_KAKAO = 19;
    public static final int LOGIN_TYPE_NAVER = 20;
    public static final int LOGIN_TYPE_HYDRA_EMAIL = 21;
    public static final int LOGIN_TYPE_EMAIL = 22;
    public static final int LOGIN_TYPE_TIKTOK = 23;
    public static final int LOGIN_TYPE_DISCORD = 24;
    public static final int LOGIN_TYPE_PASSPORT = 25;
    public static final int LOGIN_TYPE_EPIC = 26;
    public static final int LOGIN_TYPE_XBOX = 27;
    public static final int LOGIN_TYPE_ENYI_PASSPORT = 28;
    public static final int LOGIN_TYPE_LY_PASSPORT = 29;
    public static final int LOGIN_TYPE_PN = 30;
    public static final int LOGIN_TYPE_QRCODE = 40;

    /**
     * The argument order differs from the field order: loginType comes fourth, deviceId fifth, and
     * region comes before boundTypes.
     */
    public User(String uid, String token, String nickName, int loginType, String deviceId, String securityEmail, int minorStatus, String region, int[] boundTypes, String bindIds) {
        this.uid = uid;
        this.token = token;
        this.nickName = nickName;
        this.deviceId = deviceId;
        this.boundTypes = boundTypes;
        this.loginType = loginType;
        this.securityEmail = securityEmail;
        this.minorStatus = minorStatus;
        this.region = region;
        this.boundIds = bindIds;
    }

    /**
     * This field is declared after the constructor but is still assigned in it, because field
     * order does not affect assignment.
     */
    public String region;
}
