/*
 * Lists the SDK's action kinds, each pairing a numeric code with a scene string sent to the
 * server, and groups them through static predicates that callers use to decide account-page,
 * binding and quick-login handling. The scene and enabled fields are mutable on the shared enum
 * constants, so setScene or setEnabled changes them for every later reader in the process.
 * defaultScene keeps the scene given at construction. fromName maps a constant name to its value,
 * case-insensitively, and falls back to LOGIN.
 */
package com.netease.mpay.oversea;

public enum ActionType {
    BIND_USER(1, "bind_user"),
    API_BIND(2, "api_bind"),
    LOGIN(3, "login"),
    AUTO_LOGIN(4, "auto_login"),
    QUERY(5, "query"),
    SWITCH_ACCOUNT(6, "switch_account"),
    START_NEW_GAME(7, "switch_account"),
    START_NEW_GAME_WITHOUT_GUIDE(14, "switch_account"),
    START_NEW_GAME_WITH_LAST(20, "switch_account"),
    PAYMENT(8, "pay"),
    DYNAMIC_WEB(9, "web"),
    INHERIT_LOGIN(10, "inherit"),
    REFRESH(11, "refresh"),
    LOGIN_BIND(12, "login_bind"),
    USER_CENTER(13, "user_center"),
    QUICK_LOGIN(15, "quick_login"),
    QUICK_LOGIN_UC(25, "quick_login"),
    QUICK_LOGIN_GUIDE(16, "quick_login"),
    QUICK_LOGIN_GUIDE_UC(21, "quick_login"),
    QUICK_LOGIN_BIND(17, "bind_user"),
    BIND_VERIFY_EMAIL(22, "bind_user"),
    BIND_RESET_PWD(24, "bind_user"),
    SECURITY_EMAIL(18, "security_email"),
    RESTORE_ACCOUNT(19, "restore_account"),
    SECURITY_EMAIL_BIND(23, "bind_user"),
    API_BIND_VERIFY(24, "api_bind"),
    LOGIN_REGISTER_LVU(25, "login"),
    PAY_REGISTER_LVU(26, "pay"),
    PAY_PRE_REGISTER_LVU(37, "pay"),
    CALL_REGISTER_LVU(31, "call"),
    LINK_RESTORE_ACCOUNT(27, "login"),
    BIND_WITH_TICKET(28, "login"),
    FORCE_LOGIN_GUEST(29, "login"),
    PASSPORT_ANONYMOUS_UPDATE(30, ""),
    VERIFY_EMAIL(32, "verify_email"),
    BIND_FOR_MIGRATE(34, "bind_user"),
    BIND_FOR_UNBIND(35, "bind_user"),
    SET_SECOND_PWD(36, "set_second_pwd"),
    DELETE_HISTORY_ACCOUNT(37, "delete_history_account");

    public final int code;
    /**
     * Not final: setScene replaces it on the singleton constant, and the new value is what
     * isBindUser and request builders read afterwards.
     */
    public String scene;
    /**
     * Starts true for every constant; it is public, so setEnabled is not the only way to change
     * it.
     */
    public boolean enabled = true;
    public String defaultScene;

    ActionType(int code, String scene) {
        this.code = code;
        this.scene = scene;
        defaultScene = scene;
    }

    /**
     * Compares identities, not scenes, so BIND_VERIFY_EMAIL is not a bind action here even though
     * its scene is the same as BIND_USER's. A null argument gives false.
     */
    public static boolean isBindAction(ActionType action) {
        return (BIND_USER == action || API_BIND == action || QUICK_LOGIN_BIND == action || API_BIND_VERIFY == action
                || BIND_RESET_PWD == action || SECURITY_EMAIL_BIND == action
                || BIND_FOR_MIGRATE == action || BIND_FOR_UNBIND == action);
    }

    /**
     * Identity checks only; a null argument gives false.
     */
    public static boolean needsAccountPage(ActionType action) {
        return (USER_CENTER == action || BIND_USER == action || QUICK_LOGIN_UC == action || QUICK_LOGIN_GUIDE_UC == action || SWITCH_ACCOUNT == action
                || BIND_VERIFY_EMAIL == action || BIND_RESET_PWD == action || SECURITY_EMAIL_BIND == action
                || QUICK_LOGIN_BIND == action || BIND_WITH_TICKET == action || START_NEW_GAME == action
                || START_NEW_GAME_WITH_LAST == action);
    }

    public static boolean isQuickLogin(ActionType action) {
        return QUICK_LOGIN == action || QUICK_LOGIN_GUIDE == action || QUICK_LOGIN_BIND == action || QUICK_LOGIN_GUIDE_UC == action || QUICK_LOGIN_UC == action;
    }

    public static boolean isRestoreAccount(ActionType action) {
        return RESTORE_ACCOUNT == action;
    }

    public static boolean isSecurityEmail(ActionType action) {
        return SECURITY_EMAIL_BIND == action || SECURITY_EMAIL == action;
    }

    public static boolean isSwitchAccount(ActionType action){
        return ActionType.SWITCH_ACCOUNT == action;
    }

    /**
     * Matches on the current scene of this constant against the current scene of BIND_USER,
     * ignoring case. By default, BIND_VERIFY_EMAIL, for example, returns true here but false from
     * isBindAction.
     */
    public boolean isBindUser() {
        return scene != null && scene.equalsIgnoreCase(ActionType.BIND_USER.scene);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns this so the call can be chained. The change sticks to the shared constant.
     */
    public ActionType setScene(String scene) {
        this.scene = scene;
        return this;
    }

    /**
     * Each check is false for null, so isPlainAction(null) returns true. LOGIN passes all four
     * checks. BIND_WITH_TICKET fails twice: on needsAccountPage and on isBindLike.
     */
    public static boolean isPlainAction(ActionType actionType) {
        return !needsAccountPage(actionType) &&
                actionType != REFRESH
                && !isBindLike(actionType)
                && actionType != SET_SECOND_PWD;
    }

    public static boolean isBindLike(ActionType actionType){
        return isBindAction(actionType) || BIND_WITH_TICKET == actionType;
    }


    /**
     * Compares against name(), not scene. For example, "quick_login" gives QUICK_LOGIN. A null or
     * unmatched name fails every equalsIgnoreCase and gives LOGIN.
     */
    public static ActionType fromName(String name) {
        ActionType[] values = values();
        for (ActionType action : values) {
            if (action.name().equalsIgnoreCase(name)) {
                return action;
            }
        }
        return LOGIN;
    }


}
