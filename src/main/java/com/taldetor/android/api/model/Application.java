package com.taldetor.android.api.model;

import java.io.Serializable;

/**
 * An application (game) as the server knows it. Serializable so that ApplicationExt can be kept in
 * the Taldetor bundle.
 */
public class Application implements Serializable {

    public static enum ApplicationStates {
        AVAILABLE
    }

    private String appUID = null;
    private String type = null;
    private String appPackage = null;
    private String name = null;
    private String icon = null;
    private int totalUsers = 0;
    private int totalFans = 0;
    private int maxLevel = 0;
    private int appId = 0;

    public Application() {
    }

    public String getAppUID() {
        return appUID;
    }

    /**
     * appUID and appPackage feed hashCode; changing either while the object sits in a HashSet or
     * as a HashMap key loses it there.
     */
    public void setAppUID(String appUID) {
        this.appUID = appUID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public void setTotalUsers(int totalUsers) {
        this.totalUsers = totalUsers;
    }

    public int getTotalFans() {
        return totalFans;
    }

    public void setTotalFans(int totalFans) {
        this.totalFans = totalFans;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    /**
     * An application is identified by its appUID and package.
     */
    @Override
    public int hashCode() {
        // Only appUID and appPackage count; entries differing in name, counts or appId are equal,
        // so a set keeps one.
        int result = appUID == null ? 0 : appUID.hashCode();
        // Nulls count as 0; for example both null gives 31*0+0 = 0.
        result = 31 * result + (appPackage == null ? 0 : appPackage.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Uses instanceof, so a subclass with the same two keys is equal too; null is never equal.
        if (!(obj instanceof Application))
            return false;

        Application other = (Application) obj;
        return (appUID == null ? other.appUID == null : appUID.equals(other.appUID))
                && (appPackage == null ? other.appPackage == null : appPackage.equals(other.appPackage));
    }

}
