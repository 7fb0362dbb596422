/*
 * User, profile and friend operations are forwarded to one UserService held for the controller's
 * life. getPreference is the only method that reads shared state, pulling context, player profile
 * and app from the Taldetor singleton; the rest take what they need as arguments. Profile edits
 * return the service's List of profiles, and the friend methods pass only profile ids on.
 */
package com.taldetor.android.api.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.Facebook;
import com.taldetor.android.api.model.Friend;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.api.model.Twitter;
import com.taldetor.android.api.service.UserService;
import com.taldetor.android.net.RequestObserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserController {
	
	public static final String PREF_KEY_KID = "sinPrefKidMode";
	public static final String PREF_KEY_SOUND = "sinPrefSound";
	public static final String PREF_KEY_HINT = "sinPrefHint";
	
	private UserService userService;
	
	public UserController(){
		userService = new UserService();
	}
	
	/**
	 * Reads context, player profile and app from the Taldetor singleton, so a player with a
	 * profile must exist before this is called.
	 */
	public SharedPreferences getPreference(){
		Context context = Taldetor.getInstance().getAndroidApplicationContext();
		Profile profile = Taldetor.getInstance().getPlayer().getProfile();
		Application app = Taldetor.getInstance().getApp();
		return userService.getPreference(context,profile, app);
	}
	
	public void addOrUpdateUser(Context context, String userName, String userEmailAccount, RequestObserver rObserver){
		userService.addOrUpdateUser(context, userEmailAccount, rObserver);
	}
	
	public JSONObject registerUser(Context context, String userEmail, String userName){
		return userService.register(context, userEmail, userName);
	}
	
	/**
	 * Each of the three profile edits returns whatever List<Profile> the service yields, so
	 * callers read the result from the return value rather than from any state kept here.
	 */
	public List<Profile> addUserProfile(int userId, int appId, String profileName, String picUrl){
		return userService.addUserProfile(userId, appId, profileName, picUrl);
	}
	
	public List<Profile> updateProfile(int profileId, int userId, String profileName, String profileImagePath){
		return userService.updateProfile(profileId, userId, profileName, profileImagePath);
	}
	
	public List<Profile> deleteProfile(int profileId, int userId){
		return userService.deleteProfile(profileId, userId);
	}
	
	/**
	 * Both profiles are dereferenced for their ids, so a null argument fails here before any
	 * service call.
	 */
	public void addFriend(Profile myProfile, Profile otherProfile){
		userService.addFriend(myProfile.getId(), otherProfile.getId());
	}
	
	public ArrayList<Friend> getFriends(Profile profile){
		return userService.getFriends(profile.getId());
	}
	
	/**
	 * Returns a new Facebook on each call; no instance is cached, so state set on one is not seen
	 * through the next.
	 */
	public Facebook getFacebook(){
		return new Facebook();
	}
	
	public Twitter getTwitter(){
		return new Twitter();
	}

}
