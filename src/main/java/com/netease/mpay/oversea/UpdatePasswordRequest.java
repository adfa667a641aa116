/*
 * Builds the request that sets or updates an email login password. It sends the device id,
 * password, ticket, an optional scene and an op type, and the static getters supply the op type
 * codes that UpdatePasswordTask stores.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;

public class UpdatePasswordRequest extends ApiRequest2 {
    private String deviceId;
    private String password;
    private String ticket;
    private int opType;
    private ActionType scene;

    public UpdatePasswordRequest(String deviceId, String password, String ticket, int opType, ActionType scene) {
        super(1, "/api/users/login/v2/email/update_password");

        this.deviceId = deviceId;
        this.password = password;
        this.ticket = ticket;
        this.opType = opType;
        this.scene = scene;
    }

    @Override
    protected ArrayList<NameValuePair> buildParams(Context context) {
        ArrayList<NameValuePair> ret = new ArrayList<>();
        ret.add(new NameValuePair("device_id", deviceId));
        ret.add(new NameValuePair("password", password));
        ret.add(new NameValuePair("ticket", ticket));
        // When there is no scene, the field is left out of the request rather than sent empty.
        if (scene != null) {
            ret.add(new NameValuePair("scene", scene.scene));
        }
        ret.add(new NameValuePair("op_type", String.valueOf(opType)));

        return ret;
    }

    /**
     * The op type codes are 1 for reset, 2 for bind and 3 for verify.
     */
    public static int getOpTypeReset() {
        return 1;
    }

    public static int getOpTypeVerify() {
        return 3;
    }

    public static int getOpTypeBind() {
        return 2;
    }
}
