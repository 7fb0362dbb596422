/*
 * Models one friendship record from one user to another, with profile ids, the target's profile
 * name and picture, and a creation time. It is built from a server JSON object or through setters,
 * and toJson writes back the same camelCase keys. Dates go both ways in the "yyyy-MM-dd HH:mm:ss"
 * pattern with the default time zone.
 */
package com.taldetor.android.api.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains info about a friendship between two users.
 * 
 *
 */
public class Friend {

    private String fromUserId = null;
    private String fromUserProfileId = null;
    private String toUserId = null;
    private String toUserProfileId=null;
    private String toUserProfileName=null;
    private String toUserProfilePic=null;
    private Date dateCreated = null;

    /**
     * Leaves every field null until the setters are used.
     */
    public Friend() {
    }

    /**
     * optString returns "" for a missing key, so string fields built here are never null, unlike
     * those of the no-argument constructor.
     */
    public Friend(JSONObject json) {
        this.fromUserId= json.optString("fromUserId");
        this.fromUserProfileId= json.optString("fromUserProfileId");
        this.toUserId= json.optString("toUserId");
        this.toUserProfileId= json.optString("toUserProfileId");
        this.toUserProfileName= json.optString("toUserProfileName");
        this.toUserProfilePic= json.optString("toUserProfilePic");
        SimpleDateFormat sdf = new SimpleDateFormat();
        // For example "2013-05-04 10:20:30" parses to that local time; the pattern has no zone, so
        // the device default applies.
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
        try {
            // A missing or malformed dateCreated yields "" or bad text, which throws
            // ParseException; the trace is printed and dateCreated stays null.
            this.dateCreated = sdf.parse(json.optString("dateCreated"));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the internal user id.
     * 
     * @return the id of the user
     */
    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    /**
     * Get the profile id the user has within the social network.
     * 
     * @return the profile id
     */
    public String getFromUserProfileId() {
        return fromUserProfileId;
    }

    public void setFromUserProfileId(String fromUserProfileId) {
        this.fromUserProfileId = fromUserProfileId;
    }
    
    public String getToUserId() {
        return toUserId;
    }
    
    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUserProfileId() {
        return toUserProfileId;
    }

    public void setToUserProfileId(String toUserProfileId) {
        this.toUserProfileId = toUserProfileId;
    }

    public String getToUserProfileName() {
        return toUserProfileName;
    }

    public void setToUserProfileName(String toUserProfileName) {
        this.toUserProfileName = toUserProfileName;
    }

    public String getToUserProfilePic() {
        return toUserProfilePic;
    }

    public void setToUserProfilePic(String toUserProfilePic) {
        this.toUserProfilePic = toUserProfilePic;
    }
    
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }



    /**
     * org.json drops keys whose value is null, so unset fields, including a null dateCreated, are
     * left out instead of written as null.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            
                object.put("fromUserId", this.fromUserId);
                object.put("fromUserProfileId", this.fromUserProfileId);
                object.put("toUserId", this.toUserId);
                object.put("toUserProfileId", this.toUserProfileId);
                object.put("toUserProfileName", this.toUserProfileName);
                object.put("toUserProfilePic", this.toUserProfilePic);
                // in the "yyyy-MM-dd HH:mm:ss" form the constructor reads
                object.put("dateCreated", this.dateCreated == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.dateCreated));
        }
        catch (JSONException e) {
            // Only the stack trace is printed, and the object built so far is still returned.
            e.printStackTrace();
        }
        return object;

    }

}
