/*
 * Converts a User, made of an email, an id and a list of profiles, to and from JSON, with each
 * profile handled by ProfileFactory in array order.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFactory {

	public static User createUser(JSONObject json) throws JSONException{
		// email, id and userProfiles are all required; any missing key throws JSONException before
		// a User is created.
		String email = json.getString("email");
		Integer userId = json.getInt("id");
		List<Profile> profiles = new ArrayList<Profile>();
		
		//add user profiles to the profile list
		JSONArray fbProfilesJsonArray = json.getJSONArray("userProfiles");
		
		// Profiles pass through ProfileFactory, so names longer than 10 characters are shortened,
		// and the shortened form is what toJSON writes back.
		for(int i=0; i<fbProfilesJsonArray.length(); i++){
			profiles.add(ProfileFactory.createProfile(fbProfilesJsonArray.getJSONObject(i))); 
		}
		
		User user = new User();
		user.setEmail(email);
		user.setId(userId);
		user.setProfiles(profiles);
		
		return user;
	}
	
	public static JSONObject toJSON(User user) throws JSONException{
		JSONArray profilesJsonArray = new JSONArray();
		
		for(int i =0 ; i < user.getProfiles().size() ; i++){
			profilesJsonArray.put(ProfileFactory.toJSON(user.getProfiles().get(i)));
		}
		
		JSONObject userJson = new JSONObject();
		
		userJson.put("id", user.getId());
		userJson.put("email", user.getEmail());
		userJson.put("userProfiles", profilesJsonArray);		
		return userJson;
	}
	
}
