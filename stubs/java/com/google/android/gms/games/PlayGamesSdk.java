// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): the SDK's set-up call.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        PlayGames.state(context);
    }
}
