// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int i) {
        return achievements.get(i);
    }

    /**
     * Does nothing here; the library's buffer frees its underlying data on release.
     */
    public void release() {
    }
}
