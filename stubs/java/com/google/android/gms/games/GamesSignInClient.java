// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): signs the device's Google account in.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    /** CommonStatusCodes.SIGN_IN_REQUIRED. */
    static final int SIGN_IN_REQUIRED = 4;
    private final PlayGames.State state;

    GamesSignInClient(PlayGames.State state) {
        this.state = state;
    }

    public Task<AuthenticationResult> signIn() {
        if (state.players().isEmpty()) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED, "no Google account on the device")));
        }
        return Tasks.forResult(new AuthenticationResult());
    }

    /** A one-time code for the game's server, made from the player and the server's client id. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (state.players().isEmpty()) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED, "not signed in")));
        }
        // This stub builds the code from the player id and a hash of the client id, where Play
        // Games returns an auth code issued by Google.
        return Tasks.forResult("4/" + state.players().get(0).getPlayerId() + "." + Integer.toHexString(serverClientId.hashCode()));
    }
}
