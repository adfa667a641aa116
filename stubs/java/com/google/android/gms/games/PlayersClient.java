// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): the signed-in player, the friends (the device's other Google
// accounts, once the player agreed to share them) and profile screens.
package com.google.android.gms.games;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class PlayersClient {
    public static final String ACTION_FRIENDS_CONSENT = "com.google.android.gms.games.SHOW_SHARING_FRIENDS_CONSENT";
    public static final String ACTION_VIEW_PROFILE = "com.google.android.gms.games.VIEW_PROFILE";
    private static boolean consented;
    private final PlayGames.State state;

    PlayersClient(PlayGames.State state) {
        this.state = state;
    }

    /** The player agreed on the consent screen. */
    public static void consentToShareFriends() {
        consented = true;
    }

    public Task<Player> getCurrentPlayer() {
        List<Player> players = state.players();
        return players.isEmpty() ? Tasks.forException(new IllegalStateException("not signed in")) : Tasks.forResult(players.get(0));
    }

    /**
     * forceReload is ignored in this stub, unlike Play Games Services, where true drops the
     * locally cached friends and asks the server again.
     */
    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        if (!consented) {
            PendingIntent consent = PendingIntent.getActivity(state.context, 0, new Intent(ACTION_FRIENDS_CONSENT), PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new FriendsResolutionRequiredException(consent));
        }
        List<Player> players = state.players();
        List<Player> friends = players.subList(Math.min(1, players.size()), Math.min(players.size(), pageSize + 1));
        return Tasks.forResult(new AnnotatedData<>(new PlayerBuffer(friends)));
    }

    public Task<Intent> getCompareProfileIntent(String playerId) {
        return Tasks.forResult(new Intent(ACTION_VIEW_PROFILE).putExtra("playerId", playerId));
    }
}
