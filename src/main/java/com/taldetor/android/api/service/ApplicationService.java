/*
 * Groups application-level server calls: fetching a player, becoming a fan and loading an app
 * catalog, plus a per-app preference store and a hard-coded sample games list. The network calls
 * block on NetUtils GET requests built from Constants.serverUrl and parse the reply with the model
 * factories. A JSONException is printed and yields null, false or a partial list. The class keeps
 * no state besides a constant preference-name prefix.
 */
package com.taldetor.android.api.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldetor.android.api.Constants;
import com.taldetor.android.api.factory.ApplicationCatalogFactory;
import com.taldetor.android.api.factory.ApplicationFactory;
import com.taldetor.android.api.factory.PlayerFactory;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationCatalog;
import com.taldetor.android.api.model.Player;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.User;
import com.taldetor.android.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationService {
	
		
	private static final String PREF_PREFIX = "taldetorAppPref";
	
	public ApplicationService() {
	}
	
	
	public Player getPlayer(Application app,int playerId){
		String url = Constants.serverUrl + "?query=getPlayer&playerId=" + playerId;
		JSONObject json = NetUtils.getToJson(url);
		Player player = null;
		try {
			// The player sits under a "Player" key in the reply; if that key is absent, the
			// exception leaves the result null.
			player = PlayerFactory.createPlayer(json.getJSONObject("Player"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return player;
		
	}
	
	/**
	 * opts to become a fan of the player that owns the
	 * player id passed into the method.
	 */
	public boolean addFan(Player player){
		boolean success=false;
		
		String url = Constants.serverUrl + "?query=addFan&playerId=" + player.getId();
		JSONObject toJson = NetUtils.getToJson(url);
		try {
			// Success only when "status" equals "ok"; any other value or a missing key gives
			// false.
			if(toJson.getString("status").equals("ok")){
				success=true;
			}else{
				success=false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	public boolean isFan(Player player){
		
		// Reads the flag already held by the Player object; no request is made, so it reflects the
		// state when the player was loaded.
		return player.isFan();
	
	}
	
	public SharedPreferences getPreference(Context context,Profile profile,Application app,String appMode,String appSubUID){
		// Each app, profile, mode and sub-app combination gets its own preference file, with a
		// null mode or sub-app treated as empty; e.g. appUID "abc", profile 7, mode "easy" and a
		// null sub-app give "taldetorAppPrefabc_7_easy".
		return context.getSharedPreferences(PREF_PREFIX + app.getAppUID() + "_"+profile.getId() + "_"+
					 (appMode == null ? "" : appMode)+
					 (appSubUID== null ? "" : appSubUID), Context.MODE_PRIVATE);
	}
	
	public ApplicationCatalog getAppCatalog(Application app,Profile profile,User user){
		   ApplicationCatalog appCatalog = null;
		   String url = Constants.serverUrl + "?query=getAppCatalog";
		   // The catalog is selected by user id, app type and appUID; the whole reply is a JSON
		   // array handed to the factory.
		   String data = "&userId=" + user.getId() + "&appType=" + app.getType() + "&appUID=" + app.getAppUID();
		   JSONArray appCatalogJson =  NetUtils.getToJsonArray(url + data);
		   try {
			   appCatalog = ApplicationCatalogFactory.createApplicationCatalog(appCatalogJson);
		   }catch (JSONException e) {
			   e.printStackTrace();
		   }
		   return appCatalog;
	}
	
	public ApplicationCatalog getAppCatalog(String appType, String appUid, int profileId, int userId){
		ApplicationCatalog appCatalog = null;
		   String url = Constants.serverUrl + "?query=getAppCatalog";
		   // Same request as the overload above, for callers holding only raw ids and strings.
		   String data = "&userId=" + userId + "&appType=" + appType + "&appUID=" + appUid;
		   JSONArray appCatalogJson =  NetUtils.getToJsonArray(url + data);
		   try {
			   appCatalog = ApplicationCatalogFactory.createApplicationCatalog(appCatalogJson);
		   }catch (JSONException e) {
			   e.printStackTrace();
		   }
		   return appCatalog;
	}
	
	
	/**
	 * Returns a fixed sample list of games, built from a hard-coded JSON string.
	 * 
	 * @param profile
	 * @return List<Application>
	 */
	public List<Application> getGamesPlayed(Profile profile){
		List<Application> apps = new ArrayList<Application>();
		String imageUrl= "http://images.example/games/images/girlfashion300x300.gif";
		// The literal uses single quotes and an unquoted key, which org.json's lenient parser
		// accepts; it yields four applications that share one appUID and icon.
		String appJson = "{gamesPlayed:[" +
				"{'name':'Point Hoops Corner','appUID':'app_short_name1','icon':'"+imageUrl+"','type':'puzzle','totalUsers':'20','totalFans':'52','package':'com.socialin.android.puzzle1'},"+
				"{'name':'Point Hoops','appUID':'app_short_name1','icon':'"+imageUrl+"','type':'puzzle','totalUsers':'20','totalFans':'52','package':'com.socialin.android.puzzle2'},"+
				"{'name':'Point Hoops','appUID':'app_short_name1','icon':'"+imageUrl+"','type':'puzzle','totalUsers':'5','totalFans':'52','package':'com.socialin.android.puzzle3'},"+
				"{'name':'Point Hoops','appUID':'app_short_name1','icon':'"+imageUrl+"','type':'puzzle','totalUsers':'11','totalFans':'52','package':'com.socialin.android.puzzle4'}]}";
		
		JSONObject appJsonObj;
		
		try {
			appJsonObj = new JSONObject(appJson);
			JSONArray appsJsonArray = appJsonObj.getJSONArray("gamesPlayed");
			for(int i=0;i<appsJsonArray.length();i++){
				JSONObject appJsonObject = appsJsonArray.getJSONObject(i);
				// If a later entry fails to parse, the entries added before it stay in the
				// returned list.
				apps.add(ApplicationFactory.createApplication(appJsonObject));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return apps;
	}
	
}
