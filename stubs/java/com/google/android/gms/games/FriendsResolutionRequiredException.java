// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): the player has not yet agreed to share the friends list.
package com.google.android.gms.games;

import android.app.PendingIntent;

public class FriendsResolutionRequiredException extends Exception {
    private final PendingIntent resolution;

    FriendsResolutionRequiredException(PendingIntent resolution) {
        super("friends list sharing needs the player's consent");
        this.resolution = resolution;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
