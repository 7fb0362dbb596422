/*
 * Holds a player's list of achievements together with a highest level, both filled in through
 * setters.
 */
package com.taldetor.android.api.model;

import java.util.List;

public class Achievements {

    private List<Achievement>  achievementList;
    /**
     * Stays -1 until setMaxLevel is called.
     */
    private int maxLevel = -1;

    public List<Achievement> getAchievementList() {
        return achievementList;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public void setAchievementList(List<Achievement> achievementList) {
        this.achievementList = achievementList;
    }

}
