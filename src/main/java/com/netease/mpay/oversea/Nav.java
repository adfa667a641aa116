/*
 * Maps a login's minor status to the key of the page that must open before that login continues.
 */
package com.netease.mpay.oversea;

/** The age page that a login's minor status opens before the login goes on, and that openLVU and openCPT open (ActivityNavigator.startServiceNavigate). */
public abstract class Nav {

    /**
     * Minor status 300 asks for the age details: the person-info page that returns birthday and iso
     * code. Any other status has no page (null becomes "home").
     */
    public static String fromCode(int minorStatus) {
        // Any other status, including 0 or a negative value, yields null.
        return minorStatus == 300 ? "lvu_person_info" : null;
    }
}
