/*
 * Gift operations are a thin front here: every method passes its arguments unchanged to the one
 * GiftService built in the constructor and returns whatever the service gives back, so all network
 * and parsing work happens there. addGift comes in four overloads that differ in how the gift is
 * given. It can be a gift id, a URL, or image bytes from an InputStream together with a Facebook
 * profile URL and name; that last form is offered both with Profile objects and with raw ids and
 * names.
 */
package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.model.Gift;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.service.GiftService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GiftController {
	
    private static final String TAG = "GiftController - ";
    /**
     * Created once per controller and shared by every call; the controller keeps no other state.
     */
    private GiftService giftService;
    
    public GiftController(){
    	giftService = new GiftService();
    }
    
    /* --------- Load gifts  -------------------*/
    public HashMap<String, ArrayList<Gift>> loadGifts(int profileId, String giftCategory){
    	return giftService.loadGifts(profileId, giftCategory);
    }
    
    /* ---------- Load gallery ------------------*/
    public HashMap<String, Object> loadGallery(int page, int limit, String category){
    	return giftService.loadGallery(page, limit, category);
    }
    
    /* ---------- Add gift ------------------*/
    public boolean addGift(Profile fromProfile, Profile toProfile, String category, String description, int giftId, boolean isChecked){
    	return giftService.addGift(fromProfile, toProfile, category, description, giftId, isChecked);
    }
    public boolean addGift(Profile fromProfile, Profile toProfile, String category, String description, String giftUrl, boolean isChecked){
    	return giftService.addGift(fromProfile, toProfile, category, description, giftUrl, isChecked);
    }
    /**
     * Both profiles are dereferenced for their ids in the log line before delegating, so neither
     * may be null here, unlike the id-based overload below.
     */
    public boolean addGift(Profile fromProfile, Profile toProfile, String fbProfileUrl, String fbName, String category, String description, InputStream iStream, boolean isChecked){
    	L.d(TAG, "addGift() - from:",fromProfile.getId()," to:",toProfile.getId()," category:",category," public:",isChecked," fbProfileUrl",fbProfileUrl);
    	return giftService.addGift(fromProfile, toProfile, fbProfileUrl, fbName, category, description, iStream, isChecked);
    }
    public boolean addGift(int fromProfileId, int toProfileId, String fromProfileName, String toProfileName, String fbProfileUrl, String fbName, String category, String description, InputStream iStream, boolean isChecked){
    	return giftService.addGift(fromProfileId, toProfileId, fromProfileName, toProfileName, fbProfileUrl, fbName, category, description, iStream, isChecked);
    }
}
