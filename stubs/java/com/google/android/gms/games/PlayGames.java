// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): the clients, over one state per app.
// The signed-in player is the device's first Google account (AccountManager, type com.google); without one, sign-in fails.
// Achievements, scores and events are kept as the calls leave them.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayGames {
    static final class State {
        final Context context;
        final Map<String, Achievement> achievements = new LinkedHashMap<>();
        final Map<String, Long> scores = new LinkedHashMap<>();
        final Map<String, Long> events = new LinkedHashMap<>();
        final List<String> recorded = new ArrayList<>();

        State(Context context) {
            this.context = context.getApplicationContext();
        }

        /** The device's Google accounts as players; the first is the one signed in. */
        List<Player> players() {
            List<Player> players = new ArrayList<>();
            for (Account a : AccountManager.get(context).getAccountsByType("com.google")) {
                String name = a.name.contains("@") ? a.name.substring(0, a.name.indexOf('@')) : a.name;
                String id = "g" + Long.toUnsignedString(a.name.hashCode() & 0xffffffffL);
                players.add(new Player(id, name, Uri.parse("content://com.google.android.gms.games/icon/" + id)));
            }
            return players;
        }
    }

    private static State state;

    private PlayGames() {
    }

    static synchronized State state(Context context) {
        if (state == null || state.context != context.getApplicationContext()) {
            state = new State(context);
        }
        return state;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(state(activity));
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(state(activity));
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(state(activity));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient(state(activity));
    }

    public static EventsClient getEventsClient(Activity activity) {
        return new EventsClient(state(activity));
    }

    public static GameStatsClient getGameStatsClient(Activity activity) {
        return new GameStatsClient(state(activity));
    }
}
