/*
 * Looks up, by channel number, a fixed table that a static block builds once and nothing changes
 * afterwards; every getter returns null for a number not in it. channelOf turns a platform name
 * into the first channel of that app, and AppPackageUtil then checks that channel's packages. The
 * two flag methods tell callers whether a channel's video goes to the media store and whether a
 * return button should float.
 */
package com.netease.ntunisdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The apps that a share channel number (ShareInfo.getShareChannel, as Social maps the engine's
 * app types) goes to: their packages in order of preference, the app's name for the market
 * prompt and, where the app has one share screen, its class. Channel 99 is the system's share
 * sheet and has no packages.
 */
final class PackageTable {
    private static final class Target {
        final List<String> packages;
        final String appName;
        final String className;

        Target(String appName, String className, String... packages) {
            this.appName = appName;
            this.className = className;
            // Unmodifiable, so a caller of getPackageSet cannot alter the table.
            this.packages = Collections.unmodifiableList(Arrays.asList(packages));
        }
    }

    private static final Map<Integer, Target> TABLE = new HashMap<>();

    static {
        TABLE.put(100, new Target("Weibo", null, "com.sina.weibo"));
        // Both WeChat channels share one package but name a different share screen class; the
        // other paired channels, 103/104 and 105/106, differ only in number.
        TABLE.put(101, new Target("WeChat", "com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm"));
        TABLE.put(102, new Target("WeChat", "com.tencent.mm.ui.tools.ShareToTimeLineUI", "com.tencent.mm"));
        TABLE.put(103, new Target("Yixin", null, "im.yixin"));
        TABLE.put(104, new Target("Yixin", null, "im.yixin"));
        TABLE.put(105, new Target("QQ", null, "com.tencent.mobileqq"));
        TABLE.put(106, new Target("QQ", null, "com.tencent.mobileqq"));
        TABLE.put(108, new Target("Facebook", null, "com.facebook.katana"));
        TABLE.put(111, new Target("X", null, "com.twitter.android"));
        TABLE.put(115, new Target("Messenger", null, "com.facebook.orca"));
        TABLE.put(300, new Target("LINE", null, "jp.naver.line.android"));
        TABLE.put(302, new Target("Douyin", null, "com.ss.android.ugc.aweme"));
        TABLE.put(303, new Target("Kuaishou", null, "com.smile.gifmaker"));
        // Two packages, and the first installed one in this order is preferred.
        TABLE.put(305, new Target("TikTok", null, "com.zhiliaoapp.musically", "com.ss.android.ugc.trill"));
        TABLE.put(313, new Target("Xiaohongshu", null, "com.xingin.xhs"));
    }

    /** Channels whose videos these apps read from the media store only. */
    private static final List<Integer> INSERT_URI = Arrays.asList(302, 303, 313);

    private PackageTable() {
    }

    /** The channel's packages in order of preference; null for the share sheet and unknown channels. */
    static List<String> getPackageSet(int channel) {
        Target t = TABLE.get(channel);
        return t == null ? null : t.packages;
    }

    static String getAppName(int channel) {
        Target t = TABLE.get(channel);
        return t == null ? null : t.appName;
    }

    static String getClassName(int channel) {
        Target t = TABLE.get(channel);
        return t == null ? null : t.className;
    }

    /** A video for this channel goes into the media store, not out through the FileProvider. */
    static boolean shouldInsertUri(int channel) {
        return INSERT_URI.contains(channel);
    }

    /** Sharing leaves the game for another app, so a button to come back may float over it. */
    static boolean shouldShowFloating(int channel) {
        // True for exactly the table's channels, so 99 and unknown numbers get no button.
        return TABLE.containsKey(channel);
    }

    /** The channel of a platform name that the game asks about (Social: "Weixin", "TikTok"...), or 0. */
    static int channelOf(String platform) {
        // Matching is exact and case-sensitive, and a null name throws NullPointerException. Only
        // the first channel of each pair is returned, so "weixin" gives 101 and never 102;
        // Facebook, X, Messenger, LINE and Kuaishou have no name here.
        switch (platform) {
            case "weibo": return 100;
            case "weixin": return 101;
            case "yixin": return 103;
            case "qq": return 105;
            case "douyinshare": return 302;
            case "tiktok": return 305;
            case "xhsshare": return 313;
            default: return 0;
        }
    }
}
