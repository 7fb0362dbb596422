package com.taldetor.android.api.model;

/**
 * Contains info about one profile of a user (a user can play under several profiles).
 * Player extends it and shadows the id with the player id.
 */
public class Profile {

    /**
     * Integer, not int, so these stay null until set; unboxing them into an int then throws
     * NullPointerException.
     */
    private Integer id = null;
    private Integer userId = null;
    private String name = null;
    private String picUrl = null;

    public Profile() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

}
