// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): achievements as the calls leave them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    private final PlayGames.State state;

    AchievementsClient(PlayGames.State state) {
        this.state = state;
    }

    /**
     * Any id is made on first use in this stub, where Play Games knows only the achievements set
     * up for the game.
     */
    private Achievement get(String id, int type) {
        Achievement a = state.achievements.get(id);
        if (a == null) {
            a = new Achievement(id, type);
            state.achievements.put(id, a);
        }
        return a;
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void unlock(String id) {
        get(id, Achievement.TYPE_STANDARD).state = Achievement.STATE_UNLOCKED;
    }

    public void reveal(String id) {
        Achievement a = get(id, Achievement.TYPE_STANDARD);
        if (a.state == Achievement.STATE_HIDDEN) {
            a.state = Achievement.STATE_REVEALED;
        }
    }

    public void increment(String id, int steps) {
        setSteps(id, get(id, Achievement.TYPE_INCREMENTAL).currentSteps + steps);
    }

    public void setSteps(String id, int steps) {
        Achievement a = get(id, Achievement.TYPE_INCREMENTAL);
        a.currentSteps = Math.min(Math.max(a.currentSteps, steps), a.totalSteps);
        a.state = a.currentSteps >= a.totalSteps ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(state.achievements.values()))));
    }
}
