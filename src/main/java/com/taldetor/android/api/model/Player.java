/*
 * Describes a player, a Profile subtype that also holds a separate Profile reference. It adds a
 * fan flag, a play count, lists of profiles of friends and followers who played or are fans, and a
 * list of games played. All values are set through setters; nothing is loaded here.
 */
package com.taldetor.android.api.model;

import java.util.List;

/**
 * Contains info about a player (which can be a registered user or a guest user. Guest user is anyone who is not
 * registered in a social network and plays the game.
 * 
 *
 */
public class Player extends Profile  {

    /**
     * getId and setId are overridden to use this field, so Profile's own id handling is bypassed
     * for Player instances.
     */
    private Integer id = null;
    private Profile profile = null;
    private boolean fan = false;
    /**
     * -1 means the count has not been set.
     */
    private int totalPlays= -1;
    /**
     * These lists stay null, not empty, until set.
     */
    private List<Profile> friendsPlayed = null;
    private List<Profile> followersPlayed = null;
    private List<Profile> friendsFans = null;
    private List<Application> gamesPlayed = null;
    
    public Player() {
        
    }
    
    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer playerId) {
        this.id = playerId;
    }
    
    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public boolean isFan() {
        return fan;
    }

    public void setFan(boolean fan) {
        this.fan = fan;
    }
    
    public int getTotalPlays() {
        return totalPlays;
    }

    public void setTotalPlays(int totalPlays) {
        this.totalPlays = totalPlays;
    }

    public List<Profile> getFriendsPlayed() {
        return friendsPlayed;
    }

    public void setFriendsPlayed(List<Profile> friendsPlayed) {
        this.friendsPlayed = friendsPlayed;
    }
    
    public List<Profile> getFollowersPlayed() {
        return followersPlayed;
    }

    public void setFollowersPlayed(List<Profile> followersPlayed) {
        this.followersPlayed = followersPlayed;
    }
    
    public List<Profile> getFriendsFans() {
        return friendsFans;
    }

    public void setFriendsFans(List<Profile> friendsFans) {
        this.friendsFans = friendsFans;
    }
    
    public List<Application> getGamesPlayed() {
        return gamesPlayed;
    }

    public void setGamesPlayed(List<Application> gamesPlayed) {
        this.gamesPlayed = gamesPlayed;
    }
}
