/*
 * Supplies the Facebook login permissions: the entries stored for the FACEBOOK channel, or just
 * "public_profile" when none exist.
 */
package com.netease.mpay.oversea;

import java.util.Collections;
import java.util.List;

public abstract class FacebookPermissions {

    public static List getPermissions(){
        List scopes = SdkContext.getUserStore().getChannelEntries(LoginPlatform.FACEBOOK);
        if (scopes == null || scopes.isEmpty()) {
            return Collections.singletonList("public_profile");
        }
        return scopes;
    }

}
