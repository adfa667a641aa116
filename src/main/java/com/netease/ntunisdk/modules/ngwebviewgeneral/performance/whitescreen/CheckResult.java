/*
 * Immutable outcome of one white-screen check: its type, the checker label, a detail string and a
 * reason. The private constructor makes callers use the factories. whiteScreen uses
 * "no_visible_content" as the default reason, normal always uses "normal", and isWhiteScreen is a
 * shortcut for testing the type.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen;

/**
 * 不可变的白屏检测结果对象
 */
public class CheckResult {

    public enum ResultType {
        WHITE_SCREEN,
        NORMAL
    }

    private final ResultType type;
    private final String checker;
    private final String detail;
    private final String reason;

    /**
     * Private, so every instance comes from a factory and its reason is always either set by the
     * caller or one of the defaults.
     */
    private CheckResult(ResultType type, String checker, String detail, String reason) {
        this.type = type;
        this.checker = checker;
        this.detail = detail;
        this.reason = reason;
    }

    public static CheckResult whiteScreen(String checker, String detail) {
        return whiteScreen(checker, detail, "no_visible_content");
    }

    public static CheckResult whiteScreen(String checker, String detail, String reason) {
        return new CheckResult(ResultType.WHITE_SCREEN, checker, detail, reason);
    }

    public static CheckResult normal(String checker, String detail) {
        return new CheckResult(ResultType.NORMAL, checker, detail, "normal");
    }

    public ResultType getType() {
        return type;
    }

    public String getChecker() {
        return checker;
    }

    public String getDetail() {
        return detail;
    }

    public String getReason() {
        return reason;
    }

    /**
     * True only for WHITE_SCREEN; with just two enum values, every other result is NORMAL.
     */
    public boolean isWhiteScreen() {
        return type == ResultType.WHITE_SCREEN;
    }
}
