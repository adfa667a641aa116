// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): a list of players.
package com.google.android.gms.games;

import java.util.Iterator;
import java.util.List;

public class PlayerBuffer implements Iterable<Player> {
    private final List<Player> players;

    PlayerBuffer(List<Player> players) {
        this.players = players;
    }

    @Override
    public Iterator<Player> iterator() {
        return players.iterator();
    }
}
