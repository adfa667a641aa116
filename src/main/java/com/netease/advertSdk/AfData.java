/*
 * Carries settings from one caller to another with no logic of its own: each setter stores its
 * argument and the matching getter answers it unchanged. Nothing is checked or derived, and a
 * field that is never set stays false, 0 or null.
 */
package com.netease.advertSdk;

import org.json.JSONObject;

/**
 * The settings one extendFunc call hands to SdkAppsflyer._appsflyerInit: which consent or
 * identifier switch the call is about, the request's JSON, and the minor status.
 */
public class AfData {

    /**
     * Kept by reference, not copied, so changes made to the object after setJsonObj show through
     * getJsonObj.
     */
    private JSONObject jsonObj;
    private boolean oaid;
    private boolean cmp;
    private boolean disableGaid;
    private boolean gameDma;
    /**
     * Any int is stored as given; no range is enforced here.
     */
    private int minorStatus;
    private boolean koreaProtocolLauncher;

    public JSONObject getJsonObj() {
        return jsonObj;
    }

    public void setJsonObj(JSONObject jsonObj) {
        this.jsonObj = jsonObj;
    }

    public boolean isOaid() {
        return oaid;
    }

    public void setOaid(boolean oaid) {
        this.oaid = oaid;
    }

    public boolean isCmp() {
        return cmp;
    }

    public void setCmp(boolean cmp) {
        this.cmp = cmp;
    }

    public boolean isDisableGaid() {
        return disableGaid;
    }

    public void setDisableGaid(boolean disableGaid) {
        this.disableGaid = disableGaid;
    }

    public boolean isGameDma() {
        return gameDma;
    }

    public void setGameDma(boolean gameDma) {
        this.gameDma = gameDma;
    }

    public int getMinorStatus() {
        return minorStatus;
    }

    public void setMinorStatus(int minorStatus) {
        this.minorStatus = minorStatus;
    }

    public boolean isKoreaProtocolLauncher() {
        return koreaProtocolLauncher;
    }

    public void setKoreaProtocolLauncher(boolean koreaProtocolLauncher) {
        this.koreaProtocolLauncher = koreaProtocolLauncher;
    }
}
