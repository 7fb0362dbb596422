/*
 * Converts a Leader, which pairs an Achievement with a fan flag and a player id, to and from JSON,
 * delegating the nested achievement to AchievementFactory.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Leader;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderFactory {
	public static Leader createLeader(JSONObject json) throws JSONException{
		Leader leader = new Leader();
		// The achievement object is required and read with getJSONObject, so its absence throws;
		// fan and playerId default to false and 0.
		Achievement achievement = AchievementFactory.createAchievement(json.getJSONObject("achievement"));
		boolean isFan = json.optBoolean("fan");
		int playerId = json.optInt("playerId");
		
		leader.setAchievement(achievement);
		leader.setFan(isFan);
		leader.setPlayerId(playerId);
		
		return leader;
	}
	
	public static JSONObject toJSON(Leader leader) throws JSONException{
		JSONObject leaderJson = new JSONObject();
		
		leaderJson.put("achievement", AchievementFactory.toJSON(leader.getAchievement()));
		leaderJson.put("fan", leader.isFan());
		leaderJson.put("playerId", leader.getPlayerId());
		
		return leaderJson;
	}
}
