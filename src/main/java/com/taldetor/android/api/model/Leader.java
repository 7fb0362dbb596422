/*
 * Holds one leaderboard entry: a player id, a fan flag and the achievement it ranks by.
 */
package com.taldetor.android.api.model;

public class Leader {

    /**
     * These fields are package-private, so classes in this package can read them without the
     * accessors.
     */
    int playerId;
    boolean fan;
    Achievement achievement;

    public Achievement getAchievement() {
        return achievement;
    }

    public void setAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    public boolean isFan() {
        return fan;
    }

    public void setFan(boolean fan) {
        this.fan = fan;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

}
