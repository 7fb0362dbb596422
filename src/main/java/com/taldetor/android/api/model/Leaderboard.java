/*
 * Holds a leaderboard as a list of Leader entries, plus one separate Leader and its position.
 */
package com.taldetor.android.api.model;

import java.util.List;

public class Leaderboard {

    /**
     * Despite the names, both fields hold Leader objects, not Achievement objects.
     */
    private List<Leader>  achievements = null;
    private Leader        achievement  = null;

    /**
     * Stays -1 until setPosition is called.
     */
    private int position = -1;

    public Leaderboard() {
    }

    public List<Leader> getAchievements() {
        return achievements;
    }

    public void setAchievements(List<Leader> achievements) {
        this.achievements = achievements;
    }

    public Leader getAchievement() {
        return achievement;
    }

    public void setAchievement(Leader achievement) {
        this.achievement = achievement;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
