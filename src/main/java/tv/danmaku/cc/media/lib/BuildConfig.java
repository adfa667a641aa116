package tv.danmaku.cc.media.lib;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String LIBRARY_PACKAGE_NAME = "tv.danmaku.cc.media.lib";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "local";
    public static final String gitCommitId = "0b68795ff";
    public static final String gitBranchName = "";
}
