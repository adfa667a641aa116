// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): event counters.
package com.google.android.gms.games;

public class EventsClient {
    private final PlayGames.State state;

    EventsClient(PlayGames.State state) {
        this.state = state;
    }

    public void increment(String eventId, int amount) {
        Long n = state.events.get(eventId);
        state.events.put(eventId, (n == null ? 0 : n) + amount);
    }
}
