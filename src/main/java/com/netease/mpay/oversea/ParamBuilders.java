/*
 * Builds the migrate-code page address from the configured host, the game, the device, and the
 * logged-in user's uid and token.
 */
package com.netease.mpay.oversea;

import android.content.Context;

/**
 * The addresses of the account server's web pages that MpayOverseaApi opens for the logged-in user.
 */
public class ParamBuilders {

    /** The user centre's migrate-code page: the game and device with the logged-in user and its token. */
    public static class MigrateCode {
        public String build(Context context, String gameId, String deviceId, LoginInfo loginInfo) {
            // loginInfo must not be null; its uid and token are passed on unchanged.
            return PassportManageRequest.buildPassportManageUrl(context, gameId, deviceId,
                    SdkContext.getSettings().host + "/user_center/migrate_code/login", loginInfo.uid, loginInfo.token);
        }
    }
}
