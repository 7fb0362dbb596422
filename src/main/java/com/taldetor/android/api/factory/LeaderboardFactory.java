/*
 * Parses and writes a leaderboard: the caller's own entry, its position, and an achievements array
 * of other entries, each entry handled by LeaderFactory.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Leader;
import com.taldetor.android.api.model.Leaderboard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFactory {
	public static Leaderboard craeteLeaderboard(JSONObject json) throws JSONException{
				
		Leaderboard lb = new Leaderboard();
		ArrayList<Leader> achievements = new ArrayList<Leader>();
		
		int position = json.getInt("position");
		// The own entry is read from the top-level object itself, so its achievement, fan and
		// playerId keys sit beside position and achievements.
		Leader achievement = LeaderFactory.createLeader(json);
		
		JSONArray topsJsonArray = json.getJSONArray("achievements");
		
		for(int i = 0; i< topsJsonArray.length();i++){
			achievements.add(LeaderFactory.createLeader(topsJsonArray.getJSONObject(i)));
		}
		
		lb.setAchievements(achievements);
		lb.setAchievement(achievement);
		lb.setPosition(position);
		
		return lb;
	}

	public static JSONObject toJSON(Leaderboard lb) throws JSONException {
		JSONObject lbJson = new JSONObject();
		JSONObject json = new JSONObject();
		JSONArray achievementsJsonArray = new JSONArray();
		
		for(int i =0; i< lb.getAchievements().size(); i++){
			Leader leader = lb.getAchievements().get(i);
			achievementsJsonArray.put(LeaderFactory.toJSON(leader));			
		}
		
		json.put("achievements", achievementsJsonArray);
		json.put("achievement", LeaderFactory.toJSON(lb.getAchievement()));
		json.put("position", lb.getPosition());
		
		// The board is stored as a JSON string under leaderboard, so the result is not the shape
		// craeteLeaderboard reads; that string must be unwrapped and parsed first.
		lbJson.put("leaderboard", json.toString());
		
		return lbJson;
	}
}
