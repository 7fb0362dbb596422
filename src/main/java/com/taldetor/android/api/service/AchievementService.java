/*
 * Wraps the server's achievement queries. The read and reset calls each build a GET URL from
 * Constants.serverUrl with query-string parameters, block on NetUtils for the JSON reply and hand
 * it to the model factories. Submission instead posts form parameters asynchronously and reports
 * to a RequestObserver. A JSONException is printed and turns into a null or false result, so
 * callers must check for those rather than catch.
 */
package com.taldetor.android.api.service;

import com.taldetor.android.api.Constants;
import com.taldetor.android.api.factory.AchievementFactory;
import com.taldetor.android.api.factory.AchievementsFactory;
import com.taldetor.android.api.factory.ProfileFactory;
import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Achievements;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.User;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementService {
	public static final String TAG = "AchievementService - ";
	ApplicationService appService = new ApplicationService();
	
	public AchievementService(){
		
	}
	
	public Achievements getAchivements(Application app,Profile profile,String appMode, String subAppUID){
		String url = Constants.serverUrl + "?query=getAchievements";
		// subAppUID is added only when non-null; e.g. type "puzzle", UID "abc", profile 7, null
		// subAppUID and mode "easy" give &appType=puzzle&appUID=abc&profileId=7&appMode=easy.
		String data = "&appType=" + app.getType() + "&appUID=" + app.getAppUID()+"&profileId="+profile.getId() +
				(subAppUID == null ? "" : ("&subAppUID=" + subAppUID)) +"&appMode="+appMode ;
		
		JSONArray jsonArray = NetUtils.getToJsonArray( url + data);
		Achievements achievements = null;
		try{
			JSONObject jsonObject = new JSONObject();
			// Each returned achievement is stamped with the requesting profile's JSON under
			// "userProfile", so the factory can attach the owner to every entry.
			for(int i =0;i<jsonArray.length();i++){
				JSONObject obj =  (JSONObject) jsonArray.get(i);
				obj.put("userProfile", ProfileFactory.toJSON(profile));
			}
			// The factory expects a wrapper object: the list under "achievementList" plus
			// maxLevel, which is taken from the app, not from the reply.
			jsonObject.put("achievementList", jsonArray);
			jsonObject.put("maxLevel", app.getMaxLevel());
			achievements = AchievementsFactory.createAchievements(jsonObject);
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		// Null when building the wrapper or the factory call threw JSONException.
		return achievements;
	}
	/**
	 * Fetches the highest achievement of the given profile and user.
	 * @param app
	 * @param profile
	 * @param user
	 * @param appMode
	 * @param subAppUID
	 * @return the achievement, or null if the response could not be parsed
	 */
	public Achievement getHighestAchievement(Application app,Profile profile,User user,String appMode,String subAppUID){
		Achievement achievement=null;
		String url = Constants.serverUrl + "?query=getHighestAchievement";
		String data = "&appType=" + app.getType() + "&appUID=" + app.getAppUID() + (subAppUID == null ? "" : ("&subAppUID=" + subAppUID)) +"&appMode="+appMode +"&profileId="+profile.getId()+"&userId="+user.getId();
		JSONObject jsonObject = NetUtils.getToJson( url + data);
		try {
			 achievement= AchievementFactory.createAchievement(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return achievement;
	}
	
	public void submitAchievements(List<Achievement> achList,Application app,String appMode,String subAppUID,Profile profile,RequestObserver ro){
		JSONArray achJsonArray  = new JSONArray();
		// Serialises the achievements in list order, then delegates to the JSONArray overload,
		// which holds the request logic.
		for(int i=0;i<achList.size();i++){
			JSONObject json = AchievementFactory.toJSON(achList.get(i));
			achJsonArray.put(json);
		}
		submitAchievements(achJsonArray,app,appMode,subAppUID,profile,ro);
	}
	
	
	public void submitAchievements(JSONArray achJsonArray,Application app,String appMode,String subAppUID,Profile profile,RequestObserver ro){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("query", "setAchievements");
		params.put("appType", app.getType());
		params.put("appUID", app.getAppUID());
		if(subAppUID!=null){
			params.put("subAppUID", subAppUID);
		}
		params.put("appMode", appMode);
		params.put("profileId", String.valueOf(profile.getId()));
		// The whole array travels as one string parameter; the call returns at once and the
		// outcome reaches ro.
		params.put("achievements", achJsonArray.toString());

		NetUtils.postToJsonAsyc(Constants.serverUrl, params, ro);
	}
	
	public boolean resetAchievements(Application app,String appMode,String subAppUID,Profile profile){
		boolean success=false;
		
		String url = Constants.serverUrl + "?query=resetAchievements";
		// Unlike the reads, a null subAppUID is not left out but replaced by the app's own appUID,
		// so the reset always names a sub-app.
		String data = "&appType=" + app.getType() + "&appUID=" + app.getAppUID() + (subAppUID==null? ("&subAppUID=" + app.getAppUID()) : ("&subAppUID=" + subAppUID)) + "&appMode="+appMode+"&profileId="+profile.getId();
		JSONObject toJson = NetUtils.getToJson( url + data);
		try {
			// Only a "status" of exactly "ok" counts as success; a missing key throws
			// JSONException, which leaves success false.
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

	
}
