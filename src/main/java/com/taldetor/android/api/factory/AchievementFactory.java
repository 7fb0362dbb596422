/*
 * Converts between Achievement objects and their JSON form, with the nested profile handled by
 * ProfileFactory. Parsing is lenient: top-level fields are read with opt*, so missing keys become
 * 0, an empty string, or an empty Profile rather than failing.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Profile;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementFactory {

	public static Achievement createAchievement(JSONObject json) throws JSONException{
		Achievement achievement = new Achievement();
		
		//get achievement data from Json
		int level = json.optInt("level");
		long time = json.optLong("time");
		int prop1 = json.optInt("prop1");
		int prop2 = json.optInt("prop2");
		
		//optional stats
		if(json.optJSONObject("stats") != null && json.optJSONObject("stats").optInt("moves") >0){
			int moves = json.getJSONObject("stats").getInt("moves");
			HashMap<String, Integer> stats = new HashMap<String, Integer>();
			stats.put("moves", moves);
			achievement.setStats(stats);
		}
		
		// A missing userProfile yields ProfileFactory's empty Profile instead of null.
		Profile userProfile = ProfileFactory.createProfile(json.optJSONObject("userProfile"));
		json.optString("createDate");
		achievement.setLevel(level);
		achievement.setTime(time);
		achievement.setProfile(userProfile);
		achievement.setProp1(prop1);
		achievement.setProp2(prop2);
		achievement.setAppMode(json.optString("appMode"));
		
		return achievement;
	}
	
	public static JSONObject toJSON(Achievement achievement){
		JSONObject json = new JSONObject();
		// A JSONException is printed and the partly filled object is still returned, so callers
		// never see it thrown.
		try{
			json.put("level", achievement.getLevel());
			json.put("time", achievement.getTime());
			json.put("userProfile", ProfileFactory.toJSON(achievement.getProfile()));
			json.put("prop1", achievement.getProp1());
			json.put("prop2", achievement.getProp2());
			json.put("appMode", achievement.getAppMode());
			
			// getStats() is empty, not null, for achievements parsed without positive moves; a
			// missing "moves" is then left out.
			JSONObject statJson = new JSONObject();
			statJson.put("moves", achievement.getStats().get("moves"));
			
			json.put("stats", statJson);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return json;
	}

}
