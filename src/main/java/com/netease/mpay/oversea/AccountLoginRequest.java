/*
 * Builds the pre-register request from the stored device id and the caller's user id, token,
 * channel and optional scene. The JSON answer becomes an ActionResult that holds its status.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The kid-protection pre-registration check of a scene (the pay scene of LvuPage): the answer's
 * status, 1 when the user has passed it already and the age pages are not needed.
 */
public class AccountLoginRequest extends ApiRequest2 {
    private final ActionType scene;
    private final String userId;
    private final String token;
    private final String channel;
    private final AccountInfoRequest deviceStore;

    public AccountLoginRequest(ActionType scene, String userId, String token, String channel, AccountInfoRequest deviceStore) {
        super(1, "/api/kid_protect/pre_register");
        this.scene = scene;
        this.userId = userId;
        this.token = token;
        this.channel = channel;
        this.deviceStore = deviceStore;
    }

    @Override
    protected ActionResult parseResponse(Context context, JSONObject root) {
        // A missing status reads as 0, so only an explicit 1 counts as passed.
        return new ActionResult(root.optInt("status", 0));
    }

    @Override
    protected ArrayList buildParams(Context context) {
        // The device id comes from the stored device, and with no device saved it is sent as null.
        SecureBundle device = deviceStore.getDeviceStore().loadDevice();
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", device != null ? device.userId : null));
        params.add(new NameValuePair("user_id", userId));
        params.add(new NameValuePair("token", token));
        params.add(new NameValuePair("channel", channel));
        // The scene parameter is left out entirely when no scene is given.
        if (scene != null) {
            params.add(new NameValuePair("scene", scene.scene));
        }
        return params;
    }
}
