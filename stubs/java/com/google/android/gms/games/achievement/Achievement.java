// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): one achievement; an incremental one has 100 steps.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String id;
    private final int type;
    public int state = STATE_HIDDEN;
    public int currentSteps;
    /**
     * Always 100 here; in Play Games Services each incremental achievement's total comes from its
     * own setup.
     */
    public final int totalSteps = 100;

    public Achievement(String id, int type) {
        this.id = id;
        this.type = type;
    }

    public String getAchievementId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }
}
