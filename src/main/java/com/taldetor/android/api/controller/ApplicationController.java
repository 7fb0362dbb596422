/*
 * Delegates games-played, player, fan, preference and catalog queries to ApplicationService, and
 * provides a small file-backed store of JSON values. Each value lives in an app-private file named
 * by Taldetor's scope key plus the given key, and writing a null value deletes that file. Reads
 * fall back to an empty object or array on any failure, which is how callers recognise missing
 * data.
 */
package com.taldetor.android.api.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldetor.android.L;
import com.taldetor.android.api.TaldetorScopes;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationCatalog;
import com.taldetor.android.api.model.Player;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.ApplicationService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationController {
	private static final String TAG = "ApplicationController - ";

	private ApplicationService appService = new ApplicationService();
	
	public List<Application> getGamesPlayed(Profile profile) {
		return appService.getGamesPlayed(profile);		
	}
	
	public Player getPlayer(Application app, int playerId) {
		return appService.getPlayer(app,  playerId);	
	}
		
	
	public boolean addFan(Player player) {
		return appService.addFan(player);
	}

	/**
	 * Become a fan of the current user
	 */
	public boolean becomeFan() {
		Player p = Taldetor.getInstance().getPlayer();
		// Returns false without calling the service when Taldetor has no player.
		return p != null ? appService.addFan(p) : false;
	}
	
	
	public boolean isFan(Player player) {
		return appService.isFan(player);
	}
	

	//Local prefences
	
	public SharedPreferences getPreference(String appMode, String appContext) {
		// The context, profile and application all come from the Taldetor singleton, so a player
		// must already be set.
		final Context context = Taldetor.getInstance().getAndroidApplicationContext();
		final Profile profile = Taldetor.getInstance().getPlayer().getProfile();
		final Application app = Taldetor.getInstance().getApp();		

		return  appService.getPreference(context,  profile, app, appMode, appContext);
	}
	
	//Local preference
	
	public JSONObject getJsonObjForKey(String key, TaldetorScopes scope, String appMode, String appSubUID)  {
		final Taldetor sin = Taldetor.getInstance();
		final Context context = sin.getAndroidApplicationContext();		
		final String prefix = sin.getAppKey(scope, appMode, appSubUID);
		JSONObject json = new JSONObject();

		try {			
			// Reads the whole file in one call sized by available(). A missing file, a read error
			// or invalid JSON is swallowed and yields an empty object.
			FileInputStream fis = context.openFileInput(prefix + key);			
			byte[] b = new byte[fis.available()];
			fis.read(b);
			fis.close();
			String jsonFileString = new String (b);
			if (jsonFileString != null && jsonFileString.length() > 0) {
				json = new JSONObject(jsonFileString);
			}
			
		} catch (Exception e) {
		}

		return json;
	}		

	public boolean putJsonObjForKey(String key, JSONObject jsonValue, TaldetorScopes scope, String appMode, String appSubUID) {
		final Taldetor sin = Taldetor.getInstance();
		final Context context = sin.getAndroidApplicationContext();		
        final String prefix = sin.getAppKey(scope, appMode, appSubUID);		
		
        boolean complete = true;
        
        // Null is treated as a delete request and counts as success whether or not a file existed.
        if (jsonValue==null) {
        	context.deleteFile(prefix + key);
        } else {
        	try {
				FileOutputStream fos;
				// MODE_PRIVATE overwrites any existing file, so each put replaces the whole stored
				// value.
				fos = context.openFileOutput(prefix+key, Context.MODE_PRIVATE);
				byte[] bytesOut;
				bytesOut = jsonValue.toString().getBytes("UTF-8");
				fos.write(bytesOut);
				fos.close();
			} catch (Exception e) {
				L.e(TAG,"putJsonForKey() failed",e);
				e.printStackTrace();
				complete = false;
			}
        }
        
        return complete;
	}		

	public JSONArray getJsonArrayForKey(String key, TaldetorScopes scope, String appMode, String appSubUID)  {
		final Taldetor sin = Taldetor.getInstance();
		final Context context = sin.getAndroidApplicationContext();		
		final String prefix = sin.getAppKey(scope, appMode, appSubUID);
		// Follows the same read-and-fallback rules as getJsonObjForKey, returning an empty array
		// when the file is missing or does not hold a JSON array.
		JSONArray json = new JSONArray();

		try {			
			FileInputStream fis = context.openFileInput(prefix + key);			
			byte[] b = new byte[fis.available()];
			fis.read(b);
			fis.close();
			String jsonFileString = new String (b);
			if (jsonFileString != null && jsonFileString.length() > 0) {
				json = new JSONArray(jsonFileString);
			}
			
		} catch (Exception e) {
		}

		return json;
	}		
	
	
	public boolean putJsonArrayForKey(String key, JSONArray jsonValue, TaldetorScopes scope, String appMode, String appSubUID) {
		final Taldetor sin = Taldetor.getInstance();
		final Context context = sin.getAndroidApplicationContext();		
        final String prefix = sin.getAppKey(scope, appMode, appSubUID);
		
        boolean complete = true;
        
        if (jsonValue==null) {
        	context.deleteFile(prefix + key);
        } else {
        	try {
				FileOutputStream fos;
				fos = context.openFileOutput(prefix + key, Context.MODE_PRIVATE);
				byte[] bytesOut;
				bytesOut = jsonValue.toString().getBytes("UTF-8");
				fos.write(bytesOut);
				fos.close();
			} catch (UnsupportedEncodingException e) {
				L.e(TAG,"putJsonForKey() failed",e);			
				complete = false;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		
        }   	
        
        return complete;
	}		

	
	public ApplicationCatalog getAppCatalog(Application app, Profile profile,
			User user) {
		
		// Passes the model objects straight to the service; the overload below takes raw IDs
		// instead.
		return appService.getAppCatalog(app, profile, user);
	}


	public ApplicationCatalog getAppCatalog(String appType, String appUid,
			int profileId, int userId) {
		return appService.getAppCatalog(appType, appUid, profileId, userId);
	}
	

	
	
}
