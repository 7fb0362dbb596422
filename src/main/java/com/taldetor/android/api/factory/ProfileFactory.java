/*
 * Converts a Profile to and from JSON; a null input yields an empty Profile rather than null,
 * which lets callers pass optional nested objects straight in.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFactory {

	public static Profile createProfile(JSONObject json) throws JSONException{
		Profile profile = new Profile();
		String name = null;
		String picUrl = null;
		
		if(json!=null){
			Integer id = json.optInt("id");
			Integer userId = json.optInt("userId");
			// name and pic are required when an object is given: getString throws JSONException if
			// either is missing.
			name = json.getString("name");
			picUrl = json.getString("pic");
			
			// Names over 10 characters are cut to the first 10 plus an ellipsis, so abcdefghijkl
			// becomes abcdefghij..., and toJSON writes the cut name.
			if(name.length() > 10){
				name=name.substring(0,10)+"...";
			}
			
			profile.setId(id);
			profile.setUserId(userId);
			profile.setName(name);
			profile.setPicUrl(picUrl);
		}
		return profile;
	}
	
	public static JSONObject toJSON(Profile profile) throws JSONException{
		JSONObject profileJson = new JSONObject();
		
		profileJson.put("id", profile.getId());
		profileJson.put("userId", profile.getUserId());
		profileJson.put("name", profile.getName());
		profileJson.put("pic", profile.getPicUrl());
		
		return profileJson;
	}
}
