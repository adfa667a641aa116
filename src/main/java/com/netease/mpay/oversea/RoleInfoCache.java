/*
 * Holds one static digest string, empty at start; the class is never instantiated.
 */
package com.netease.mpay.oversea;

/** The digest of the role info last uploaded (MpayOverseaApi.syncRoleInfo skips an unchanged one). */
final class RoleInfoCache {
    static String lastDigest = "";

    private RoleInfoCache() {
    }
}
