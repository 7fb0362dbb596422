package com.taldetor.android.api.model;

import java.util.List;

/**
 * Contains info about a user: the identity (email) sent on registration, the server id and the
 * user's profiles.
 */
public class User {

    private String email = null;
    /**
     * Null until set; onAuthenticated fills it from the session reply when that names one.
     */
    private Integer id = null;
    /**
     * Null until setProfiles is called.
     */
    private List<Profile> profiles = null;

    public User() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Profile> profiles) {
        this.profiles = profiles;
    }

}
