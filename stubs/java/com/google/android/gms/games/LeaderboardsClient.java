// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): scores as the calls leave them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    private final PlayGames.State state;

    LeaderboardsClient(PlayGames.State state) {
        this.state = state;
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboardId", leaderboardId)
                .putExtra("score", state.scores.get(leaderboardId)));
    }

    /** The best score counts. */
    public void submitScore(String leaderboardId, long score) {
        Long best = state.scores.get(leaderboardId);
        state.scores.put(leaderboardId, best == null ? score : Math.max(best, score));
    }
}
