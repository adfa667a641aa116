/*
 * Holds per-account login flags plus an optional bound account id, and round-trips them through a
 * string map encoded by MapCodec. serialize writes each flag as "1" or "0" under short numeric
 * keys. deserialize reads the same keys back and keeps the field defaults for absent or empty
 * values; it returns a fresh default instance when decoding fails or yields an empty map. The
 * account id and bound flag travel together: they are written only when an id is set and read only
 * when both are present.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.util.HashMap;

public class AccountBindState {
    public boolean autoLogin = true;
    public boolean autoRelogin = true;
    public boolean forceLogin = false;
    public boolean passwordLogin = false;
    /**
     * Private so it changes only through setLocked.
     */
    private boolean locked = false;
    public String accountId;
    public boolean bound = false;

    /**
     * True only when both ids are non-empty and equal and bound is set; a matching id that is
     * unbound gives false.
     */
    public boolean matchesAccount(String accountId) {
        return (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(this.accountId) && this.accountId.equals(accountId)) && bound;
    }

    public byte[] serialize() {
        HashMap<String, String> map = new HashMap<>();
        map.put("1", autoLogin ? "1" : "0");
        map.put("6", autoRelogin ? "1" : "0");
        map.put("2", forceLogin ? "1" : "0");
        map.put("7", passwordLogin ? "1" : "0");
        map.put("5", locked ? "1" : "0");
        // Without an id, keys "4" and "3" are left out, so a deserialized copy has a null id and
        // bound false.
        if (!TextUtils.isEmpty(accountId)) {
            map.put("4", bound ? "1" : "0");
            map.put("3", accountId);
        }
        return MapCodec.encode(map);
    }

    public boolean isLocked() {
        return locked;
    }

    public void bind(String accountId, boolean bound) {
        // An empty id is ignored and any earlier binding stays; unbind is the way to clear it.
        if (TextUtils.isEmpty(accountId)) return;
        this.accountId = accountId;
        this.bound = bound;
    }

    public void setLocked(boolean locked) {
        // can only change from false to true
        if (!this.locked) {
            this.locked = locked;
        }
    }

    public void unbind() {
        accountId = null;
        bound = false;
    }

    public static AccountBindState deserialize(byte[] data) {
        HashMap raw;
        try {
            raw = MapCodec.castMap((HashMap) MapCodec.decode(data), String.class, String.class);
        } catch (ClassCastException e) {
            return new AccountBindState();
        }
        if (raw == null || raw.isEmpty()) {
            return new AccountBindState();
        }
        String autoLoginStr = (String) raw.remove("1");
        String autoReloginStr = (String) raw.remove("6");
        String isLoginStr = (String) raw.remove("2");
        String passwordLoginStr = (String) raw.remove("7");
        String accountId = (String) raw.remove("3");
        String isBindStr = (String) raw.remove("4");
        String isLockedStr = (String) raw.remove("5");
        AccountBindState state = new AccountBindState();
        if (!TextUtils.isEmpty(autoLoginStr))
            state.autoLogin = "1".equals(autoLoginStr);
        if (!TextUtils.isEmpty(autoReloginStr))
            state.autoRelogin = "1".equals(autoReloginStr);
        if (!TextUtils.isEmpty(isLoginStr))
            state.forceLogin = "1".equals(isLoginStr);
        // Unlike the other flags, passwordLogin has no empty check: a missing key gives false,
        // which matches its default.
        state.passwordLogin = "1".equals(passwordLoginStr);
        // An id without key "4" is dropped, so the state reads back as unbound.
        if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(isBindStr)) {
            state.accountId = accountId;
            state.bound = "1".equals(isBindStr);
        }
        if (!TextUtils.isEmpty(isLockedStr))
            state.locked = "1".equals(isLockedStr);
        return state;
    }

}
