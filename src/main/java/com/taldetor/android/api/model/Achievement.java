package com.taldetor.android.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One completed level of a profile: its time (lower is better), two free properties, the app mode
 * it was played in and optional stats such as "moves".
 */
public class Achievement {

    private int level = 0;
    private long time = 0;
    private int prop1 = 0;
    private int prop2 = 0;
    private String appMode = null;
    /**
     * Null until setProfile is called.
     */
    private Profile profile = null;
    /**
     * Empty, not null, until setStats is called.
     */
    private Map<String, Integer> stats = new HashMap<String, Integer>();

    public Achievement() {
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getProp1() {
        return prop1;
    }

    public void setProp1(int prop1) {
        this.prop1 = prop1;
    }

    public int getProp2() {
        return prop2;
    }

    public void setProp2(int prop2) {
        this.prop2 = prop2;
    }

    public String getAppMode() {
        return appMode;
    }

    public void setAppMode(String appMode) {
        this.appMode = appMode;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Map<String, Integer> getStats() {
        // Returns the map itself; changes made through it change this achievement.
        return stats;
    }

    public void setStats(Map<String, Integer> stats) {
        // Kept as given, not copied; setStats(null) makes getStats return null.
        this.stats = stats;
    }

}
