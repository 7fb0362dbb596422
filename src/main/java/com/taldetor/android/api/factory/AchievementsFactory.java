/*
 * Parses and writes a whole achievement set: a maxLevel number plus an achievementList array whose
 * entries go through AchievementFactory one by one, in array order.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Achievements;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementsFactory {
	public static Achievements createAchievements(JSONObject json) throws JSONException{
		List<Achievement> achievementList = new ArrayList<Achievement>();
		// Both keys are read with get*, so a missing maxLevel or achievementList throws
		// JSONException and no partial Achievements is returned.
		int maxLevel = json.getInt("maxLevel");
		
		JSONArray achivementsJsonArray = json.getJSONArray("achievementList");
		
		for(int i = 0;i <achivementsJsonArray.length(); i++){
			achievementList.add(AchievementFactory.createAchievement(achivementsJsonArray.getJSONObject(i)));
		}
		
		Achievements achievements = new Achievements();
		achievements.setAchievementList(achievementList);
		achievements.setMaxLevel(maxLevel);
		
		return achievements;
	}
	
	public static JSONObject toJSON(Achievements achievements) throws JSONException{
		JSONObject achievementsJson = new JSONObject();
		JSONArray achievementsJsonArray = new JSONArray();
		Achievement achievement;
		
		// getAchievementList() is called on each step; the list must be non-null, and an empty
		// list writes an empty array.
		for(int i = 0;i < achievements.getAchievementList().size();i++){
			achievement = achievements.getAchievementList().get(i);			
			achievementsJsonArray.put(AchievementFactory.toJSON(achievement));
		}
		
		achievementsJson.put("maxLevel", achievements.getMaxLevel());
		achievementsJson.put("achievementList", achievementsJsonArray);

		return achievementsJson;
	}

}
