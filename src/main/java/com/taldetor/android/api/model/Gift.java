/*
 * Holds the data for one gift: its id, url, description and category, plus the sender's and
 * receiver's ids and names. Values arrive through setters only. The numeric fields are nullable
 * Integers, but their accessors use int.
 */
package com.taldetor.android.api.model;

/**
 * Contains info about one specific gift.
 * 
 *
 */
public class Gift {
    
    /**
     * id, senderId and receiverId stay null until set, so their int getters throw
     * NullPointerException on unboxing if called first.
     */
    private Integer id = null;
    private String url = null;
    private String description=null;
    private String category=null;
    private Integer senderId=null;
    private Integer receiverId=null;
    private String senderName=null;
    /**
     * Holds the value for getGiftReceiverName and setGiftReceiverName.
     */
    private String reveiverName=null;


    public Gift() {
    }

    /**
     * Get the internal gift id.
     * 
     * @return the id of the gift
     */
    public int getGiftId() {
        // Unboxes id; the int setter can never store null afterwards.
        return id;
    }
    
    public void setGiftId(int giftId) {
        this.id = giftId;
    }
    
    /**
     * Get the url of the gift.
     * 
     * @return the url of the gift
     */
    public String getGiftUrl() {
        return url;
    }
    
    public void setGiftUrl(String giftUrl) {
        this.url = giftUrl;
    }
    
    public String getGiftDescription() {
        return description;
    }

    public void setGiftDescription(String giftDescription) {
        this.description = giftDescription;
    }
    public String getGiftCategory() {
        return category;
    }

    public void setGiftCategory(String giftCategory) {
        this.category = giftCategory;
    }
    /**
     * Same unboxing rule as getGiftId: setGiftSenderId must run first.
     */
    public int getGiftSenderId() {
        return senderId;
    }

    public void setGiftSenderId(int giftSenderId) {
        this.senderId = giftSenderId;
    }
    /**
     * Same unboxing rule: setGiftReceiverId must run first.
     */
    public int getGiftReceiverId() {
        return receiverId;
    }

    public void setGiftReceiverId(int giftReceiverId) {
        this.receiverId = giftReceiverId;
    }
    public String getGiftSenderName() {
        return senderName;
    }

    public void setGiftSenderName(String giftSenderName) {
        this.senderName = giftSenderName;
    }
    public String getGiftReceiverName() {
        return reveiverName;
    }

    public void setGiftReceiverName(String giftReceiverName) {
        this.reveiverName = giftReceiverName;
    }
    
    
    

}
