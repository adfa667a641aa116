/*
 * Holds the user's regions and identity for the whole process, filled by the setters. It also
 * reads the agreement text from the app's assets and shows it in a dialog titled with the chosen
 * region.
 */
package com.netease.ntunisdk.external.protocol;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The user-agreement library: it keeps the regions and the user that the account SDK tells it,
 * and shows the agreement, the app's asset unisdk_protocol_default_txt, in a dialog.
 */
public final class ProtocolManager {
    private static final ProtocolManager INSTANCE = new ProtocolManager();

    /**
     * Fields start as "" rather than null, so the TextUtils.isEmpty fallbacks in showProtocol
     * treat an unset region as missing.
     */
    private String ipRegion = "";
    private String accountRegion = "";
    private String gameRegion = "";
    private String uid = "";
    private String userName = "";

    private ProtocolManager() {
    }

    public static ProtocolManager getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return Const.VERSION;
    }

    public synchronized void setIpRegion(String region) {
        ipRegion = region;
    }

    public synchronized void setAccountRegion(String region) {
        accountRegion = region;
    }

    public synchronized void setGameRegion(String region) {
        gameRegion = region;
    }

    public synchronized void setCurrentUser(String uid, String userName) {
        this.uid = uid;
        this.userName = userName;
    }

    public void showProtocol(Activity activity) {
        // Passes the IP region as the preferred region, so the title falls back to the account
        // region and then the game region when the IP region is empty.
        showProtocol(activity, "", ipRegion);
    }

    /** Shows the agreement; the region is the given one, else the account's, else the game's. */
    public void showProtocol(Activity activity, String marketCode, String region) {
        String text;
        try (InputStream in = activity.getAssets().open(Const.PROTOCOL_DEFAULT_FILE_NAME)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            text = "";
        }
        // Example: region "", accountRegion "A" and gameRegion "B" give the title "A". With
        // accountRegion also "", the title is "B".
        String shown = !TextUtils.isEmpty(region) ? region : !TextUtils.isEmpty(accountRegion) ? accountRegion : gameRegion;
        new AlertDialog.Builder(activity).setTitle(shown).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
