// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): recorded game events, kept until uploaded.
package com.google.android.gms.games;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

public class GameStatsClient {
    private final PlayGames.State state;

    GameStatsClient(PlayGames.State state) {
        this.state = state;
    }

    public void recordEvent(PlayerGameEvent event) {
        state.recorded.add(event.toString());
    }

    public void requestEventsUpload() {
        state.recorded.clear();
    }
}
